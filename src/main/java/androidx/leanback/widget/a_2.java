package androidx.leanback.widget;

import android.view.View;
import android.view.animation.Animation;

/** Animation listener whose action is selected by the kind. Kind 3: a finished fade-out leaves the view GONE. */
public final class a_2 implements Animation.AnimationListener {
    public final Object a;
    public final int b;

    public a_2(Object a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (b == 3) {
            ((View) a).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
