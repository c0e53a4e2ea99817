package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import scroll.SmoothScroller;

// A smooth scroller configured to scroll an item to the center of the RecyclerView
public  final class CenterSmoothScroller extends SmoothScroller {
    public CenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public final int calculateDtToFit(int start, int end, int boxStart, int boxEnd, int hPrefSnap) {
        // Moves the item's centre onto the box's centre. For example, box 0..1000 and item
        // 100..300 give 500 − 200 = 300.
        return ((boxEnd - boxStart) / 2 + boxStart) - ((end - start) / 2 + start);
    }

    @Override
    public final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // Scales with density; 320 dpi gives 0.125 per pixel.
        return 40.0f / displayMetrics.densityDpi;
    }
}
