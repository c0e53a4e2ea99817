// Stand-in for androidx RecyclerView: a vertical list that creates, binds, lays out (via its LinearLayoutManager), clips and scrolls rows.
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import recycler.BaseAdapter;
import recycler.BaseViewHolder;
import recycler.ItemLayoutParams;

public class RecyclerView extends ViewGroup {
    private BaseAdapter adapter;
    private LayoutManager layout;
    /** Shown rows, top-down; the same set as the children. */
    List<Row> rows = new ArrayList<>();
    private final ArrayList<BaseViewHolder> scrap = new ArrayList<>();
    private Map<Integer, Row> previous = new HashMap<>();
    private final ArrayList<Row> obtained = new ArrayList<>();
    private boolean allDirty;
    private boolean inLayout;
    private ValueAnimator scroller;

    /** One shown row: its holder, bound position and decorated top/height. */
    static final class Row {
        final BaseViewHolder holder;
        int position = -1;
        boolean dirty = true;
        int top;
        int height;

        Row(BaseViewHolder holder) {
            this.holder = holder;
        }
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager manager) {
        if (layout != null) {
            layout.rv = null;
        }
        // This stub takes over a manager already attached to another list; the library throws
        // IllegalArgumentException. The old manager's rows also stay as children here, while the
        // library removes and recycles them.
        layout = manager;
        if (manager != null) {
            manager.rv = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(BaseAdapter newAdapter) {
        stopScroll();
        if (adapter != null) {
            ((Adapter) adapter).observers.remove(this);
        }
        removeAllViewsInLayout();
        rows = new ArrayList<>();
        scrap.clear();
        adapter = newAdapter;
        if (newAdapter != null) {
            ((Adapter) newAdapter).observers.add(this);
        }
        if (layout != null) {
            layout.resetAnchor();
        }
        requestLayout();
        invalidate();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /** Smooth scroll to position, through the layout manager. */
    public void smoothScrollToPosition(int position) {
        // With no layout manager, this stub drops the request silently; the library logs an error
        // first.
        if (layout != null) {
            layout.smoothScrollToPosition(this, position);
        }
    }

    @Override
    public void requestLayout() {
        // Rows bound during our own layout pass ask for layout; they are measured and placed here.
        if (!inLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A wrap_content list fills the space it is offered in this stub; the library's
        // LinearLayoutManager measures its children to size the list.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutNow();
    }

    void layoutNow() {
        if (layout == null) {
            return;
        }
        boolean was = inLayout;
        inLayout = true;
        try {
            layout.layoutChildren();
        } finally {
            inLayout = was;
        }
        invalidate();
    }

    void onDataChanged(int position) {
        if (position < 0) {
            allDirty = true;
        } else {
            for (Row row : rows) {
                if (row.position == position) {
                    row.dirty = true;
                }
            }
        }
        requestLayout();
        invalidate();
    }

    int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    Row rowAt(int position) {
        for (Row row : rows) {
            if (row.position == position) {
                return row;
            }
        }
        return null;
    }

    Row rowOf(View child) {
        for (Row row : rows) {
            if (row.holder.itemView == child) {
                return row;
            }
        }
        return null;
    }

    /** Starts a layout pass: the shown rows become reusable by position. */
    void beginRows() {
        previous = new HashMap<>();
        for (Row row : rows) {
            previous.put(row.position, row);
        }
        obtained.clear();
    }

    /** The row for position, reused when shown before, bound when new or changed, and measured. */
    Row obtain(int position) {
        Row row = previous.remove(position);
        if (row == null) {
            // This stub keeps one scrap pool for all rows, with no view types; the library keeps
            // holders apart by view type.
            BaseViewHolder holder = scrap.isEmpty() ? adapter.onCreateViewHolder(this) : scrap.remove(scrap.size() - 1);
            row = new Row(holder);
        }
        View view = row.holder.itemView;
        if (!(view.getLayoutParams() instanceof MarginLayoutParams)) {
            view.setLayoutParams(new ItemLayoutParams(-1, -2));
        }
        if (view.getParent() != this) {
            addViewInLayout(view, -1, view.getLayoutParams(), true);
        }
        if (row.dirty || allDirty || row.position != position) {
            row.position = position;
            adapter.onBindViewHolder(row.holder, position);
            row.dirty = false;
        }
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        // Rows are measured against an unbounded height here, so a match_parent row does not get
        // the list's height; the library gives it that height.
        int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                lp.topMargin + lp.bottomMargin, lp.height);
        view.measure(widthSpec, heightSpec);
        row.height = view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        obtained.add(row);
        return row;
    }

    /** Ends a layout pass: places the kept rows, detaches the rest into the scrap pool. */
    void endRows(List<Row> keep) {
        ArrayList<Row> drop = new ArrayList<>(previous.values());
        for (Row row : obtained) {
            if (!keep.contains(row) && !drop.contains(row)) {
                drop.add(row);
            }
        }
        for (Row row : drop) {
            removeViewInLayout(row.holder.itemView);
            row.dirty = true;
            scrap.add(row.holder);
        }
        for (Row row : keep) {
            View view = row.holder.itemView;
            MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            int top = row.top + lp.topMargin;
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
        previous = new HashMap<>();
        obtained.clear();
        rows = new ArrayList<>(keep);
        allDirty = false;
    }

    /** Moves the content up by dy pixels (down when negative), within the list's ends. */
    void scrollRowsBy(int dy) {
        if (layout != null && dy != 0) {
            layout.anchorOffset -= dy;
            layoutNow();
        }
    }

    void animateScroll(int dy, int durationMs) {
        stopScroll();
        if (durationMs <= 0) {
            scrollRowsBy(dy);
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofInt(0, dy);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        final int[] done = {0};
        animator.addUpdateListener(a -> {
            int value = (Integer) a.getAnimatedValue();
            scrollRowsBy(value - done[0]);
            done[0] = value;
        });
        scroller = animator;
        animator.start();
    }

    void stopScroll() {
        if (scroller != null) {
            ValueAnimator running = scroller;
            scroller = null;
            running.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScroll();
        super.onDetachedFromWindow();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ItemLayoutParams(-1, -2);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    /** Adapter base: tells its lists when rows change. */
    public abstract static class Adapter {
        final ArrayList<RecyclerView> observers = new ArrayList<>();

        public void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(observers)) {
                rv.onDataChanged(-1);
            }
        }

        public void notifyItemChanged(int position) {
            for (RecyclerView rv : new ArrayList<>(observers)) {
                rv.onDataChanged(position);
            }
        }
    }

    /** Layout manager base: places the rows of its list. */
    public abstract static class LayoutManager {
        RecyclerView rv;
        int anchorPosition;
        int anchorOffset;

        /** The adapter position of a shown row's view, or -1. */
        public static int getPosition(View child) {
            ViewParent parent = child.getParent();
            if (parent instanceof RecyclerView) {
                Row row = ((RecyclerView) parent).rowOf(child);
                if (row != null) {
                    return row.position;
                }
            }
            return -1;
        }

        /** Smooth scroll request; the base does nothing. */
        public void smoothScrollToPosition(RecyclerView recyclerView, int position) {
        }

        /** Requests a new layout pass of the list. */
        public void requestLayout() {
            if (rv != null) {
                rv.requestLayout();
            }
        }

        void resetAnchor() {
            anchorPosition = 0;
            anchorOffset = 0;
        }

        abstract void layoutChildren();
    }
}
