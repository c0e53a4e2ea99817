// Stand-in for androidx RecyclerView.ViewHolder: holds one row's item view.
package recycler;

import android.view.View;

public class BaseViewHolder {
    public final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
