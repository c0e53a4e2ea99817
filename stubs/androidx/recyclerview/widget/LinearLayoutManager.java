// Stand-in for androidx LinearLayoutManager: vertical top-down layout from an anchor, pending scroll position, visible-child search and smooth scroll.
package androidx.recyclerview.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import scroll.SmoothScroller;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int INVALID_OFFSET = Integer.MIN_VALUE;

    /** Pending scroll position for the next layout (-1: none). */
    public int mPendingScrollPosition = -1;
    /** Pending offset of that position from the top edge. */
    public int mPendingScrollPositionOffset = INVALID_OFFSET;
    /** Pending saved state (none here unless set). */
    public a3.SavedState mPendingSavedState;

    /** Number of shown children. */
    public int getChildCount() {
        return rv == null ? 0 : rv.rows.size();
    }

    /** First child from index from towards to (exclusive) that is visible (completely, if asked). */
    public View findOneVisibleChild(int from, int to, boolean completelyVisible) {
        if (rv == null) {
            return null;
        }
        List<RecyclerView.Row> rows = rv.rows;
        int boxTop = rv.getPaddingTop();
        int boxBottom = rv.getHeight() - rv.getPaddingBottom();
        int step = to > from ? 1 : -1;
        for (int i = from; i != to && i >= 0 && i < rows.size(); i += step) {
            RecyclerView.Row row = rows.get(i);
            int top = row.top;
            int bottom = row.top + row.height;
            boolean visible = completelyVisible ? top >= boxTop && bottom <= boxBottom : top < boxBottom && bottom > boxTop;
            if (visible) {
                return row.holder.itemView;
            }
        }
        return null;
    }

    /** Smooth scroll to position with a plain (nearest-edge) scroller. */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, int position) {
        SmoothScroller scroller = new SmoothScroller(recyclerView.getContext());
        scroller.targetPosition = position;
        startSmoothScroll(scroller);
    }

    /** Runs a smooth scroll: brings the target in (a jump if it is not shown), then animates it to the scroller's fit. */
    public void startSmoothScroll(SmoothScroller scroller) {
        RecyclerView list = rv;
        int target = scroller.targetPosition;
        if (list == null || target < 0 || target >= list.itemCount()) {
            return;
        }
        list.stopScroll();
        RecyclerView.Row row = list.rowAt(target);
        // A target that is not shown is jumped to in one layout pass here; the library instead
        // scrolls toward it step by step until it is laid out, then eases it into place.
        if (row == null) {
            // Bring the target in at the edge it comes from, then fit it below.
            List<RecyclerView.Row> rows = list.rows;
            mPendingScrollPosition = target;
            mPendingScrollPositionOffset = 0;
            if (!rows.isEmpty() && target > rows.get(rows.size() - 1).position) {
                RecyclerView.Row last = rows.get(rows.size() - 1);
                mPendingScrollPositionOffset = list.getHeight() - list.getPaddingBottom() - list.getPaddingTop() - last.height;
            }
            if (list.getHeight() == 0) {
                list.requestLayout();
                return;
            }
            list.layoutNow();
            row = list.rowAt(target);
            if (row == null) {
                return;
            }
        }
        int dt = scroller.calculateDtToFit(row.top, row.top + row.height, list.getPaddingTop(),
                list.getHeight() - list.getPaddingBottom(), 0);
        int dy = -dt;
        if (dy != 0) {
            float msPerPx = scroller.calculateSpeedPerPixel(list.getResources().getDisplayMetrics());
            list.animateScroll(dy, (int) Math.ceil(Math.abs(dy) * msPerPx / 0.3356f));
        }
    }

    @Override
    void layoutChildren() {
        RecyclerView list = rv;
        int count = list.itemCount();
        if (mPendingScrollPosition >= 0) {
            if (mPendingScrollPosition < count) {
                anchorPosition = mPendingScrollPosition;
                // An unset offset puts the position at the top in this stub; the library keeps a
                // shown child where it is, and otherwise aligns the position to the start or the
                // end depending on whether it lies above or below the shown rows.
                anchorOffset = mPendingScrollPositionOffset == INVALID_OFFSET ? 0 : mPendingScrollPositionOffset;
            }
            mPendingScrollPosition = -1;
            mPendingScrollPositionOffset = INVALID_OFFSET;
            // The saved state is cleared but never read here; the library takes its anchor from a
            // pending saved state.
            mPendingSavedState = null;
            list.stopScroll();
        }
        list.beginRows();
        ArrayList<RecyclerView.Row> shown = new ArrayList<>();
        int boxTop = list.getPaddingTop();
        int boxBottom = list.getHeight() - list.getPaddingBottom();
        if (count == 0 || boxBottom <= boxTop) {
            list.endRows(shown);
            return;
        }
        anchorPosition = Math.max(0, Math.min(anchorPosition, count - 1));
        RecyclerView.Row anchor = list.obtain(anchorPosition);
        anchor.top = boxTop + anchorOffset;
        shown.add(anchor);
        fillDown(shown, boxBottom, count);
        fillUp(shown, boxTop);
        // No gap above the first item.
        RecyclerView.Row first = shown.get(0);
        if (first.position == 0 && first.top > boxTop) {
            shift(shown, boxTop - first.top);
            fillDown(shown, boxBottom, count);
        }
        // No gap below the last item while there is content above.
        RecyclerView.Row last = shown.get(shown.size() - 1);
        int gap = boxBottom - (last.top + last.height);
        if (last.position == count - 1 && gap > 0) {
            fillUp(shown, boxTop - gap);
            first = shown.get(0);
            int room = first.position == 0 ? Math.max(0, boxTop - first.top) : gap;
            shift(shown, Math.min(gap, room));
        }
        ArrayList<RecyclerView.Row> keep = new ArrayList<>();
        for (RecyclerView.Row row : shown) {
            if (row.top + row.height > boxTop && row.top < boxBottom) {
                keep.add(row);
            }
        }
        if (!keep.isEmpty()) {
            anchorPosition = keep.get(0).position;
            anchorOffset = keep.get(0).top - boxTop;
        }
        list.endRows(keep);
    }

    private void fillDown(List<RecyclerView.Row> shown, int limit, int count) {
        RecyclerView.Row last = shown.get(shown.size() - 1);
        while (last.position + 1 < count && last.top + last.height < limit) {
            RecyclerView.Row next = rv.obtain(last.position + 1);
            next.top = last.top + last.height;
            shown.add(next);
            last = next;
        }
    }

    private void fillUp(List<RecyclerView.Row> shown, int limit) {
        RecyclerView.Row first = shown.get(0);
        while (first.position > 0 && first.top > limit) {
            RecyclerView.Row prev = rv.obtain(first.position - 1);
            prev.top = first.top - prev.height;
            shown.add(0, prev);
            first = prev;
        }
    }

    private static void shift(List<RecyclerView.Row> shown, int dy) {
        for (RecyclerView.Row row : shown) {
            row.top += dy;
        }
    }
}
