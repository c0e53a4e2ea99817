// Stand-in for an animation-listener adapter of the bundled libraries: an animation end runs b().
package com.bumptech.glide;

public abstract class d_2 {
    /** Called when the animation has ended. */
    public abstract void b();

    /** Animation-end callback; the animator argument may be null. */
    public void e(Object animator) {
        b();
    }
}
