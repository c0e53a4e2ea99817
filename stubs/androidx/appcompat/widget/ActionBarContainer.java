// Stand-in for androidx.appcompat.widget.ActionBarContainer: the action bar's frame, marked while it animates.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ActionBarContainer extends FrameLayout {
    public boolean transitioning;

    public ActionBarContainer(Context context) {
        super(context);
    }

    /** While transitioning, the container ignores touches and focus. */
    public void setTransitioning(boolean transitioning) {
        this.transitioning = transitioning;
        // Only focus is blocked in this stub; the library also swallows touches while
        // transitioning, through onInterceptTouchEvent.
        setDescendantFocusability(transitioning ? FOCUS_BLOCK_DESCENDANTS : FOCUS_AFTER_DESCENDANTS);
    }
}
