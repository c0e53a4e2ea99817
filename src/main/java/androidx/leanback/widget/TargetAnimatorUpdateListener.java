/*
 * Writes each animated value into the toggle's scale and redraws it on every animation update;
 * kinds other than 2 ignore updates.
 */
package androidx.leanback.widget;

import android.animation.ValueAnimator;

import com.melvedor.player.ui.ToggleSwitchView;

/** Animator update listener whose action is selected by the kind. Kind 2: the toggle's focus scale follows the animation. */
public final class TargetAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public TargetAnimatorUpdateListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        if (kind == 2) {
            ToggleSwitchView view = (ToggleSwitchView) target;
            // The animator must produce Float values, as ValueAnimator.ofFloat does, or this cast
            // throws.
            view.scale = (Float) animator.getAnimatedValue();
            view.invalidate();
        }
    }
}
