/*
 * Shared click handler for list rows: kind picks the adapter type and its listener, and the row
 * position fixed at bind time is passed to that listener's onItemClick. Kind 0 is ChannelAdapter,
 * 1 is GroupAdapter, and any other value is ProgramAdapter; a null listener makes the click do
 * nothing.
 */
package app.ui;

import recycler.BaseAdapter;

import android.view.View;

public final class ClickListener implements View.OnClickListener {
    /**
     * Must match the adapter's class, or the cast in onClick throws ClassCastException.
     */
    public final int kind;
    public final BaseAdapter target;
    public final int position;

    public ClickListener(BaseAdapter target, int position, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        int i = this.position;
        BaseAdapter adapter = this.target;
        ItemClickListener itemClickListener;
        switch (this.kind) {
            case 0:
                itemClickListener = ((ChannelAdapter) adapter).listener;
                if (itemClickListener != null) {
                    ((ItemClickHandler) itemClickListener).onItemClick(i);
                    return;
                }
                return;
            case 1:
                itemClickListener = ((GroupAdapter) adapter).listener;
                if (itemClickListener != null) {
                    ((ItemClickHandler) itemClickListener).onItemClick(i);
                    return;
                }
                return;
            default:
                itemClickListener = ((ProgramAdapter) adapter).clickListener;
                if (itemClickListener != null) {
                    ((ItemClickHandler) itemClickListener).onItemClick(i);
                    return;
                }
                return;
        }
    }
}
