/*
 * Animates a settings panel's alpha by reposting itself on the view about every 16 ms until the
 * elapsed time reaches the duration. Mode 0 fades in over 220 ms. The other mode fades out over
 * 180 ms and then hides the view. Elapsed time is measured from startTime on the uptime clock, so
 * the caller must pass SystemClock.uptimeMillis().
 */
package app.ui;

import android.os.SystemClock;

public final class FadeRunnable implements Runnable {
    public final int mode;
    public final SettingsPanel view;
    public final long startTime;

    public FadeRunnable(SettingsPanel view, long startTime, int mode) {
        this.mode = mode;
        this.view = view;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            // Progress is clamped at 1. For example, 110 ms after start gives 110 / 220 = 0.5.
            float alpha = Math.min(
                    1f,
                    (SystemClock.uptimeMillis() - startTime) / 220f
            );
            view.setAlpha(alpha);
            view.invalidate();
            if (alpha < 1f) {
                // The loop stops once alpha reaches 1, because nothing is reposted after that.
                view.postDelayed(this, 16L);
            }
        } else {
            float alpha = Math.min(
                    1f,
                    (SystemClock.uptimeMillis() - startTime) / 180f
            );
            view.setAlpha(1f - alpha);
            view.invalidate();
            if (alpha < 1f) {
                view.postDelayed(this, 16L);
            } else {
                // After the fade-out, alpha goes back to 1 while the view becomes GONE, so the
                // view is not left fully transparent for its next showing.
                view.setAlpha(1f);
                view.setVisibility(android.view.View.GONE);
            }
        }
    }
}
