// Stand-in for androidx LinearSmoothScroller: target position, fit distance and speed of a smooth scroll.
package scroll;

import android.content.Context;
import android.util.DisplayMetrics;

public class SmoothScroller {
    public int targetPosition = -1;

    public SmoothScroller(Context context) {
    }

    /** How far to move a view spanning start..end so it fits in boxStart..boxEnd (nearest edge). */
    public int calculateDtToFit(int start, int end, int boxStart, int boxEnd, int snapPreference) {
        if (start < boxStart) {
            return boxStart - start;
        }
        if (end > boxEnd) {
            return Math.max(boxEnd - end, boxStart - start);
        }
        return 0;
    }

    /** Milliseconds per pixel scrolled. */
    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 25f / displayMetrics.densityDpi;
    }
}
