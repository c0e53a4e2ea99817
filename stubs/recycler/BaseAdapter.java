// Stand-in for androidx RecyclerView.Adapter as the app's adapters use it: create, bind and refresh rows.
package recycler;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseAdapter extends RecyclerView.Adapter {
    public abstract int getItemCount();

    public abstract BaseViewHolder onCreateViewHolder(RecyclerView parent);

    public abstract void onBindViewHolder(BaseViewHolder holder, int position);

    /** Rebinds every shown row. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** Rebinds the row at position, if it is shown. */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }
}
