/*
 * Backs the programme list of one channel: onCreateViewHolder and ProgramViewHolder make the rows,
 * and onBindViewHolder fills each with its time range, title, LIVE or catch-up badge and selection
 * style. The list is copied at construction, so later edits to the caller's list do not reach it.
 * setSelectedPosition moves the highlight by rebinding only the old and new rows, and clicks go
 * through a ClickListener of kind 2 to clickListener.
 */
package app.ui;

import recycler.BaseAdapter;
import recycler.BaseViewHolder;
import recycler.ItemLayoutParams;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvedor.player.R;
import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;

import data.AppPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class ProgramAdapter extends BaseAdapter {
    public final Context context;
    public final MarqueeHelper marqueeHelper;
    public ItemClickListener clickListener;
    public final ArrayList programs;
    /**
     * Channel the programmes belong to; when it is null, no catch-up badge is shown.
     */
    public Channel channel;
    /**
     * -1 means no programme is selected.
     */
    public int selectedIndex = -1;
    public boolean focused = false;

    public ProgramAdapter(Context context, ArrayList programs, MarqueeHelper marqueeHelper) {
        this.marqueeHelper = marqueeHelper;
        this.context = context;
        this.programs = new ArrayList(programs);
    }

    @Override
    public final int getItemCount() {
        return this.programs.size();
    }

    public final int dp(int value) {
        return Math.round(((float) value) * this.context.getResources().getDisplayMetrics().density);
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent) {
        Context ctx = this.context;
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        ItemLayoutParams params = new ItemLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        params.setMargins(dp(6), dp(2), dp(6), dp(2));
        item.setLayoutParams(params);
        item.setPadding(dp(10), dp(4), dp(10), dp(4));
        return new ProgramViewHolder(item, ctx, this.marqueeHelper);
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        ProgramViewHolder vh = (ProgramViewHolder) holder;
        EpgManager.Program prog = (EpgManager.Program) this.programs.get(position);
        boolean isSelected = position == this.selectedIndex;
        boolean hasFocus = this.focused;
        Channel channel = this.channel;
        vh.titleView.setText(prog.title);
        // Both times must be positive, or the time text is blank. Example: 20:00 to 21:30 in the
        // default time zone shows "20:00-21:30".
        if (prog.startTime > 0 && prog.endTime > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
            vh.timeView.setText(fmt.format(new Date(prog.startTime)) + "-" + fmt.format(new Date(prog.endTime)));
        } else {
            vh.timeView.setText("");
        }
        if (vh.marqueeHelper != null) {
            // The title marquee is highlighted only on the selected row while the list has focus.
            vh.marqueeHelper.startMarquee(vh.titleView, isSelected && hasFocus);
        }
        long now = System.currentTimeMillis();
        // Live is the half-open span from start to end: with start 1000 and end 2000, a now of
        // 2000 counts as past, not live.
        boolean isLive = now >= prog.startTime && now < prog.endTime;
        boolean isPast = prog.endTime <= now;
        if (isLive) {
            vh.liveBadge.setVisibility(View.VISIBLE);
            vh.catchupBadge.setVisibility(View.GONE);
        } else if (isPast && channel != null && channel.hasCatchup() && AppPrefs.isCatchupBadgeEnabled()) {
            vh.liveBadge.setVisibility(View.GONE);
            vh.catchupBadge.setVisibility(View.VISIBLE);
        } else {
            vh.liveBadge.setVisibility(View.GONE);
            vh.catchupBadge.setVisibility(View.GONE);
        }
        LinearLayout linearLayout;
        // Each branch sets background, title colour and scale, so a recycled row loses any earlier
        // highlight.
        if (isSelected && hasFocus) {
            linearLayout = vh.root;
            linearLayout.setBackgroundResource(R.drawable.channel_item_selected_bg);
            vh.titleView.setTextColor(Color.WHITE);
            linearLayout.animate().scaleX(1.03f).scaleY(1.03f).setDuration(150).start();
        } else if (isSelected && !hasFocus) {
            linearLayout = vh.root;
            linearLayout.setBackgroundResource(R.drawable.channel_item_selected_dim_bg);
            vh.titleView.setTextColor(-10033665);
            linearLayout.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        } else {
            vh.root.setBackgroundColor(Color.TRANSPARENT);
            vh.titleView.setTextColor(-1906448);
            vh.root.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        }
        // The time colour follows only the live state, independent of selection.
        vh.timeView.setTextColor(isLive ? -16718337 : -7035976);
        vh.itemView.setOnClickListener(new ClickListener(this, position, 2));
    }

    public final void setSelectedPosition(int position) {
        // Selecting the current position does nothing, and -1 clears the highlight. Example:
        // moving from 2 to 5 rebinds rows 2 and 5.
        if (this.selectedIndex != position) {
            int old = this.selectedIndex;
            this.selectedIndex = position;
            if (old >= 0 && old < this.programs.size()) {
                notifyItemChanged(old);
            }
            if (this.selectedIndex >= 0 && this.selectedIndex < this.programs.size()) {
                notifyItemChanged(this.selectedIndex);
            }
        }
    }
}
