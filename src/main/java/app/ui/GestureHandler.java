/*
 * Turns touch gestures on the main screen into MainActivity calls. A fling goes to a swipe handler
 * chosen by its stronger axis and its direction, and a long press goes to handleLongPress.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melvedor.player.ui.MainActivity;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final MainActivity activity;
    public GestureHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        // Claiming every down event lets the detector see the rest of the touch sequence, which it
        // needs to report flings and long presses.
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // When both speeds are equal, the fling counts as vertical.
        boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
        boolean toRight = velocityX > 0.0f;
        boolean upward = velocityY < 0.0f;
        MainActivity activity = this.activity;
        if (horizontal) {
            if (toRight) {
                activity.onSwipeRight();
            } else {
                activity.onSwipeLeft();
            }
        } else if (!activity.verticalSwipeDisabled) {
            if (upward) {
                activity.onSwipeUp();
            } else {
                activity.onSwipeDown();
            }
        }
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
        activity.handleLongPress();
    }
}
