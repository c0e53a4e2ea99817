/*
 * Builds one group row in code: a bold, single-line name that ends in an ellipsis when too long,
 * followed by a small bold count badge. The holder keeps references to the row and both text views
 * so that GroupAdapter can restyle them on every bind.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import recycler.BaseViewHolder;

public final class ChannelGroupHolder extends BaseViewHolder {
    public final TextView nameView;
    public final TextView countView;
    public final LinearLayout row;

    public ChannelGroupHolder(LinearLayout r) {
        super(r);
        this.row = r;

        nameView = new TextView(r.getContext());
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the name all the space the badge leaves. A long name is cut
        // off rather than pushing the count out of the row.
        r.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        countView = new TextView(r.getContext());
        countView.setSingleLine(true);
        countView.setGravity(Gravity.CENTER);
        countView.setTextSize(11f);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        // Converts 8 dp and 2 dp to pixels, rounded to the nearest pixel. At density 2.0, 8 * 2 +
        // 0.5 = 16.5, which truncates to 16 px.
        int cp = (int) (8 * r.getResources().getDisplayMetrics().density + 0.5f);
        int cpv = (int) (2 * r.getResources().getDisplayMetrics().density + 0.5f);
        countView.setPadding(cp, cpv, cp, cpv);
        r.addView(countView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
