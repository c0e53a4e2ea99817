/*
 * Holds a target and a kind; only the end callback acts, and only for kind 3, so other kinds and
 * the start and repeat callbacks do nothing.
 */
package androidx.leanback.widget;

import android.view.View;
import android.view.animation.Animation;

/** Animation listener whose action is selected by the kind. Kind 3: a finished fade-out leaves the view GONE. */
public final class TargetAnimationListener implements Animation.AnimationListener {
    public final Object target;
    public final int kind;

    public TargetAnimationListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // For kind 3 the target must be a View, or the cast fails when the animation ends.
        if (kind == 3) {
            ((View) target).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
