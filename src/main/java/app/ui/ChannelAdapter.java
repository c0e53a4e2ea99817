/*
 * Backs the channel list: onCreateViewHolder makes a fixed-height row container, ChannelViewHolder
 * fills it with views, and onBindViewHolder styles each row from the adapter's public state. That
 * state is channels with a parallel numbers list, hoverIndex, selectedIndex, focused and
 * epgManager. Each bind reads it afresh, so a change shows only once rows are rebound. Clicks go
 * through a ClickListener of kind 0 to the listener field.
 */
package app.ui;

import recycler.BaseAdapter;
import recycler.BaseViewHolder;
import recycler.ItemLayoutParams;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import bitmap.DownsampleModes;
import bitmap.InsideTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.melvedor.player.R;
import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;
import com.orhanobut.hawk.Hawk;

import navigation.ChannelNavigator;
import request.RequestOptionsBase;

import java.util.ArrayList;

public final class ChannelAdapter extends BaseAdapter {
    public EpgManager epgManager;
    public final Context context;
    public final MarqueeHelper marqueeHelper;
    public final ChannelNavigator navigator;
    public ArrayList channels = new ArrayList();
    /**
     * Zero-based channel numbers, parallel to channels; a row shows its entry plus one, or no
     * number when this list is shorter.
     */
    public ArrayList numbers = new ArrayList();
    /**
     * Row of the playing channel; -1 marks none.
     */
    public int selectedIndex = -1;
    /**
     * Row under the cursor; its styling takes precedence over the playing row's.
     */
    public int hoverIndex = 0;
    /**
     * Whether the list has focus; it decides between the bright and dim hover styles.
     */
    public boolean focused = true;
    public ItemClickListener listener;

    public ChannelAdapter(Context context, ChannelNavigator navigator, MarqueeHelper marqueeHelper) {
        this.marqueeHelper = marqueeHelper;
        this.context = context;
        this.navigator = navigator;
    }

    @Override
    public final int getItemCount() {
        return this.channels.size();
    }

    /**
     * Converts dp to pixels by rounding value times density; at density 1.5, dp(60) is 90 and
     * dp(2) is 3.
     */
    public final int dp(int value) {
        return Math.round(((float) value) * this.context.getResources().getDisplayMetrics().density);
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent) {
        Context ctx = this.context;
        LinearLayout item = new LinearLayout(ctx);
        // ChannelViewHolder sets the orientation again, to horizontal.
        item.setOrientation(LinearLayout.VERTICAL);
        ItemLayoutParams params = new ItemLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60));
        params.setMargins(dp(6), dp(2), dp(6), dp(2));
        item.setLayoutParams(params);
        item.setPadding(dp(8), dp(4), dp(8), dp(4));
        return new ChannelViewHolder(item, ctx, this.marqueeHelper);
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        boolean highlighted = false;
        ChannelViewHolder vh = (ChannelViewHolder) holder;
        Channel ch = (Channel) this.channels.get(position);
        // Example: an entry of 4 shows "5"; past the end of numbers, num is 0 and the number text
        // is empty.
        int num = position < this.numbers.size() ? ((Integer) this.numbers.get(position)).intValue() + 1 : 0;
        boolean isHover = position == this.hoverIndex;
        boolean isPlaying = position == this.selectedIndex;
        EpgManager epg = this.epgManager;
        boolean hasFocus = this.focused;
        // The star shows only when navigator, channel and name are all non-null and the name is in
        // favoriteNames.
        boolean isFav = this.navigator != null && ch != null && ch.name != null && this.navigator.favoriteNames.contains(ch.name);
        vh.nameView.setText(ch.name);
        vh.numberView.setText(num > 0 ? String.valueOf(num) : "");
        vh.favoriteView.setVisibility(isFav ? View.VISIBLE : View.GONE);
        if (ch.logo != null && !ch.logo.isEmpty()) {
            RequestManager requestManager = Glide.with(vh.context);
            Context glideContext = requestManager.context;
            Glide glide = requestManager.glide;
            RequestOptionsBase request = new RequestBuilder(glide, requestManager, Drawable.class, glideContext).load(ch.logo);
            ((RequestBuilder) request.scaleOnlyTransform(DownsampleModes.INSIDE, new InsideTransformation(), true)).into(vh.logoView);
        } else {
            // Clearing the image keeps a recycled row from showing the previous channel's logo.
            vh.logoView.setImageDrawable(null);
        }
        LinearLayout linearLayout;
        // Branches are checked in order, so a row that is both hovered and playing gets the hover
        // style. Each branch sets colours, text size, background and scale, resetting whatever a
        // recycled row held; only the focused hover grows to 1.03.
        if (isHover && hasFocus) {
            vh.nameView.setTextColor(-16718337);
            vh.numberView.setTextColor(-16718337);
            vh.nameView.setTextSize(17.0f);
            linearLayout = vh.root;
            linearLayout.setBackgroundResource(R.drawable.channel_item_selected_bg);
            linearLayout.animate().scaleX(1.03f).scaleY(1.03f).setDuration(150).start();
        } else if (isHover && !hasFocus) {
            vh.nameView.setTextColor(-10033665);
            vh.numberView.setTextColor(-10033665);
            vh.nameView.setTextSize(16.0f);
            linearLayout = vh.root;
            linearLayout.setBackgroundResource(R.drawable.channel_item_selected_dim_bg);
            linearLayout.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        } else if (isPlaying) {
            vh.nameView.setTextColor(Color.WHITE);
            vh.numberView.setTextColor(-16718218);
            vh.nameView.setTextSize(16.0f);
            vh.root.setBackgroundColor(Color.TRANSPARENT);
            vh.root.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        } else {
            vh.nameView.setTextColor(-1906448);
            vh.numberView.setTextColor(-10193781);
            vh.nameView.setTextSize(16.0f);
            vh.root.setBackgroundColor(Color.TRANSPARENT);
            vh.root.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        }
        // The EPG line is on unless the stored preference turns it off, and it also needs an
        // EpgManager.
        if (Hawk.get("app_epg_display_enabled", Boolean.TRUE).booleanValue() && epg != null) {
            EpgManager.Program cur = epg.getCurrentProgram(ch);
            String progTitle = cur != null ? cur.title : null;
            // With no current programme or an empty title, the line is hidden.
            if (progTitle == null || progTitle.isEmpty()) {
                vh.epgView.setVisibility(View.GONE);
            } else {
                vh.epgView.setText(progTitle);
                vh.epgView.setVisibility(View.VISIBLE);
                if (isHover && hasFocus) {
                    // The marquee runs in highlighted mode only on the focused hover row.
                    highlighted = true;
                }
                if (vh.marqueeHelper != null) {
                    vh.marqueeHelper.startMarquee(vh.epgView, highlighted);
                }
            }
        } else {
            vh.epgView.setVisibility(View.GONE);
        }
        // A new listener on each bind captures this row's position.
        vh.itemView.setOnClickListener(new ClickListener(this, position, 0));
    }
}
