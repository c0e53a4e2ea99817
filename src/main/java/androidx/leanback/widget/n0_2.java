package androidx.leanback.widget;

import android.animation.ValueAnimator;

import com.melvedor.player.ui.ToggleSwitchView;

/** Animator update listener whose action is selected by the kind. Kind 2: the toggle's focus scale follows the animation. */
public final class n0_2 implements ValueAnimator.AnimatorUpdateListener {
    public final Object a;
    public final int b;

    public n0_2(Object a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        if (b == 2) {
            ToggleSwitchView view = (ToggleSwitchView) a;
            view.scale = (Float) animator.getAnimatedValue();
            view.invalidate();
        }
    }
}
