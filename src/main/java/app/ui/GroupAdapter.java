/*
 * Recycler adapter that lists the navigator's channel groups, each as a ChannelGroupHolder row
 * showing a label and a channel count. The row style depends on two shared fields: selectedIndex,
 * and whether the list has focus. After changing either field, the caller must rebind the rows for
 * the look to change. Every bind attaches a click listener that carries the row position.
 */
package app.ui;

import recycler.BaseAdapter;
import recycler.BaseViewHolder;
import recycler.ItemLayoutParams;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melvedor.player.R;

import data.ChannelGroup;

import java.util.List;

import navigation.ChannelNavigator;

public final class GroupAdapter extends BaseAdapter {
    public final Context context;
    public final ChannelNavigator navigator;
    /**
     * Position of the highlighted group. It is compared with the bound position only in
     * onBindViewHolder.
     */
    public int selectedIndex = 0;
    /**
     * Chooses between the bright focused style and the dimmed selected style for the selected row.
     */
    public boolean focused = false;
    public ItemClickListener listener;

    public GroupAdapter(Context context, ChannelNavigator navigator) {
        this.context = context;
        this.navigator = navigator;
    }

    @Override
    public final int getItemCount() {
        // The row count follows the navigator's group list directly, so changing that list
        // requires a notify call before binding again.
        return ((List) navigator.groups).size();
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        ChannelGroupHolder h = (ChannelGroupHolder) holder;
        ChannelGroup g = navigator.getGroup(position);
        // If no group is found, the holder keeps the text, style and click listener from its
        // previous bind.
        if (g == null) return;

        String text = ChannelGuideView.groupLabel(context, g);
        // The badge shows how many channel indices the group holds.
        int arem = g.channelIndices.size();
        boolean selected = (position == selectedIndex);
        boolean f = focused;

        h.nameView.setText(text);
        h.countView.setText(String.valueOf(arem));

        // All three styles set the same text sizes. Only the colours and backgrounds differ, so a
        // recycled row never keeps the previous row's highlight.
        if (selected && f) {
            h.nameView.setTextSize(15f);
            h.countView.setTextSize(11f);
            h.countView.setBackgroundResource(R.drawable.bg_group_count_badge_focused);
            h.nameView.setTextColor(0xFF00E5FF);
            h.countView.setTextColor(0xFF00E5FF);
            h.row.setBackgroundResource(R.drawable.channel_item_selected_bg);
        } else if (selected) {
            h.nameView.setTextSize(15f);
            h.countView.setTextSize(11f);
            h.countView.setBackgroundResource(R.drawable.bg_group_count_badge);
            h.nameView.setTextColor(0xFF66E5FF);
            h.countView.setTextColor(0xFF66E5FF);
            h.row.setBackgroundResource(R.drawable.channel_item_selected_dim_bg);
        } else {
            h.nameView.setTextSize(15f);
            h.countView.setTextSize(11f);
            h.countView.setBackgroundResource(R.drawable.bg_group_count_badge);
            h.nameView.setTextColor(0xFFE2E8F0);
            h.countView.setTextColor(0xFF94A3B8);
            h.row.setBackgroundColor(Color.TRANSPARENT);
        }
        // A new listener is created on each bind so that it captures the current position. Mode 1
        // selects how ClickListener handles the click.
        h.itemView.setOnClickListener(new ClickListener(this, position, 1));
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent) {
        LinearLayout r = new LinearLayout(context);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Rows are a fixed 44 dp high and span the full width, with small margins between them.
        ItemLayoutParams lp = new ItemLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        lp.setMargins(dp(6), dp(2), dp(6), dp(2));
        r.setLayoutParams(lp);
        r.setPadding(dp(12), 0, dp(8), 0);
        return new ChannelGroupHolder(r);
    }

    /**
     * Converts dp to pixels with rounding. At density 1.5, dp(44) = round(66.0) = 66 px.
     */
    public final int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }
}
