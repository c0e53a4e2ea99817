/*
 * Decides for one TextView at a time whether its text fits or needs horizontal scrolling.
 * startMarquee measures the text against the width inside the padding. Text that fits stays
 * unscrolled, while text that overflows puts the view into single-line horizontal scrolling and
 * posts scrollRunnable on a main-thread handler. Switching views or calling stopMarquee drops the
 * pending post and scrolls the previous view back to the start.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.activity.TargetRunnable;
import app.dispatch.DispatchRunnable;
import text.TextMeasurer;

/**
 * Gère le défilement automatique d'un TextView (marquee).
 */
public final class MarqueeHelper {
    private static final long SCROLL_STEP_DELAY_MS=33;
    private static final int STATE_IDLE=1;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TextMeasurer textMeasurer=new TextMeasurer();
    public int state=STATE_IDLE;
    public TextView currentView;
    public int scrollOffset;
    /**
     * Pixels by which the measured text exceeds the available width; it is 0 while nothing is
     * tracked.
     */
    public int overflowPx;
    /**
     * Counts zero-width attempts in a row for the current view; it is reset when a width is found
     * or the view changes.
     */
    public int retryCount;

    public final TargetRunnable scrollRunnable = new TargetRunnable(16, this);

    /**
     * Active ou désactive le défilement pour un TextView donné.
     */
    public final void startMarquee(TextView textView, boolean marqueeEnabled) {
        if (textView == null) {
            return;
        }

        // Disabling stops the helper only if this view is the one being tracked, so another
        // tracked view keeps scrolling.
        if (!marqueeEnabled) {
            if (currentView == textView) {
                stopMarquee();
            }
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.scrollTo(0, 0);
            return;
        }

        final boolean isSameView = currentView == textView;
        if (!isSameView) {
            stopMarquee();
            currentView = textView;
            scrollOffset = 0;
            retryCount = 0;
        }

        final int availableWidth = textView.getWidth() - textView.getPaddingLeft()
                - textView.getPaddingRight();

        // Before layout the width is zero, so measuring waits for a posted retry, at most three
        // times in a row for one view.
        if (availableWidth <= 0) {
            // Because of the post-increment, posts happen at counts 0, 1 and 2, and the fourth
            // zero-width call gives up with an end ellipsis. Later calls keep giving up until a
            // width appears or the view changes.
            if (retryCount++ >= 3) {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSelected(false);
            } else {
                textView.post(new DispatchRunnable(this, 16, textView));
            }
            return;
        }
        retryCount = 0;

        final float textWidth = textView.getPaint().measureText(String.valueOf(textView.getText()));

        // Texte plus court que l'espace disponible → pas besoin de marquee
        if (availableWidth <= 0 || textWidth <= availableWidth) {
            handler.removeCallbacks(scrollRunnable);
            textView.setEllipsize(null);
            textView.scrollTo(0, 0);
            return;
        }

        // Texte plus long → lancer le défilement
        final int newOverflowPx = (int) Math.ceil(textWidth - availableWidth);

        // A new view or a changed overflow restarts from offset 0 and scrolls at once, while an
        // unchanged one resumes after the 33 ms step delay only when the state is idle.
        if (!isSameView || newOverflowPx != overflowPx) {
            scrollOffset = 0;
            overflowPx = newOverflowPx;
            state = STATE_IDLE;

            textView.setSingleLine(true);
            textView.setEllipsize(null);
            textView.setHorizontallyScrolling(true);

            scheduleScroll(0);
        } else if (state == STATE_IDLE) {
            scheduleScroll(SCROLL_STEP_DELAY_MS);
        }
    }

    /**
     * Arrête le défilement et remet le TextView à sa position initiale.
     */
    public final void stopMarquee() {
        handler.removeCallbacks(scrollRunnable);
        state = STATE_IDLE;

        if (currentView != null) {
            currentView.scrollTo(0, 0);
            currentView = null;
        }

        overflowPx = 0;
        scrollOffset = 0;
    }

    public final void scheduleScroll(long delayMs) {
        // Clearing first means repeated calls replace the pending step rather than stacking more
        // of them.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, delayMs);
    }
}
