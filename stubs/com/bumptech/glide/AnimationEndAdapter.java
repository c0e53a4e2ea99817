// Stand-in for an animation-listener adapter of the bundled libraries: an animation end runs onEnd().
package com.bumptech.glide;

public abstract class AnimationEndAdapter {
    /** Called when the animation has ended. */
    public abstract void onEnd();

    /** Animation-end callback; the animator argument may be null. */
    public void onAnimationEnd(Object animator) {
        onEnd();
    }
}
