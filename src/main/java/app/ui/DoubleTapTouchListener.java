/*
 * Passes every touch to the activity's gesture detector and returns its result. On each finger
 * lift it also tells single taps from double taps, using state kept on the activity. A lift within
 * the double-tap timeout of the last stored lift runs handleDoubleTap. Any other lift stores its
 * time and schedules singleTapRunnable 10 ms past the timeout, and the next lift cancels it.
 */
package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melvedor.player.ui.MainActivity;

public final class DoubleTapTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public DoubleTapTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        MainActivity activity = this.activity;
        boolean handled = activity.gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {

            long now = SystemClock.uptimeMillis();
            activity.handler.removeCallbacks(activity.singleTapRunnable);
            if (now - activity.lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                // Reset to 0 so a third quick tap starts a new pair instead of making another
                // double tap.
                activity.lastTapTime = 0;
                activity.handleDoubleTap();
            } else {
                activity.lastTapTime = now;
                activity.handler.postDelayed(activity.singleTapRunnable, ViewConfiguration.getDoubleTapTimeout() + 10);
            }
        }
        return handled;
    }
}
