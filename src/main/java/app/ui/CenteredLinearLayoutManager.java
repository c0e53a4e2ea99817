package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import scroll.SmoothScroller;

// A LinearLayoutManager that centers the target item when smooth scrolling
public final class CenteredLinearLayoutManager extends LinearLayoutManager {
    /**
     * Builds a centre-aligning scroller aimed at targetPos and hands it to startSmoothScroll.
     */
    @Override
    public final void smoothScrollToPosition(RecyclerView recyclerView, int targetPos) {
        SmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext());
        scroller.targetPosition = targetPos;
        startSmoothScroll(scroller);
    }
}
