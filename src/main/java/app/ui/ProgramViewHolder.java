/*
 * Builds a programme row in code: a fixed-width time column, a title that takes the remaining
 * width, then a LIVE badge and a catch-up badge. Both badges start hidden. ProgramAdapter sets
 * their visibility, the texts and the selection colours on each bind.
 */
package app.ui;

import recycler.BaseViewHolder;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.melvedor.player.R;

public final class ProgramViewHolder extends BaseViewHolder {
    public final TextView catchupBadge;
    public final Context context;
    public final TextView liveBadge;
    public final LinearLayout root;
    public final MarqueeHelper marqueeHelper;
    public final TextView timeView;
    public final TextView titleView;

    public ProgramViewHolder(LinearLayout itemView, Context context, MarqueeHelper marqueeHelper) {
        super(itemView);
        this.marqueeHelper = marqueeHelper;
        this.context = context;
        this.root = itemView;
        // A LinearLayout defaults to horizontal. The gravity only centres the children vertically.
        this.root.setGravity(Gravity.CENTER_VERTICAL);
        this.timeView = new TextView(context);
        this.timeView.setTextColor(-7035976);
        this.timeView.setTextSize(12.0f);
        this.timeView.setSingleLine(true);
        // The fixed 78 dp column keeps titles aligned whatever the width of the time text.
        this.timeView.setLayoutParams(new LinearLayout.LayoutParams(dp(78), ViewGroup.LayoutParams.WRAP_CONTENT));
        this.root.addView(this.timeView);
        this.titleView = new TextView(context);
        this.titleView.setTextColor(-1906448);
        this.titleView.setTextSize(14.0f);
        this.titleView.setMaxLines(1);
        // Zero width with weight 1 lets the title fill the space between the time and the badges;
        // the padding keeps it off both.
        this.titleView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        this.titleView.setPadding(dp(4), 0, dp(6), 0);
        this.root.addView(this.titleView);
        this.liveBadge = new TextView(context);
        this.liveBadge.setText("LIVE");
        this.liveBadge.setTextColor(-16718218);
        this.liveBadge.setTextSize(10.0f);
        this.liveBadge.setTypeface(Typeface.DEFAULT_BOLD);
        this.liveBadge.setBackgroundResource(R.drawable.bg_badge_live);
        this.liveBadge.setPadding(dp(6), dp(1), dp(6), dp(1));
        // GONE rather than INVISIBLE, so a hidden badge takes no room and the title widens.
        this.liveBadge.setVisibility(View.GONE);
        this.root.addView(this.liveBadge);
        this.catchupBadge = new TextView(context);
        this.catchupBadge.setText("回看 ↺");
        this.catchupBadge.setTextColor(-34304);
        this.catchupBadge.setTextSize(10.0f);
        this.catchupBadge.setTypeface(Typeface.DEFAULT_BOLD);
        this.catchupBadge.setBackgroundResource(R.drawable.bg_badge_catchup);
        this.catchupBadge.setPadding(dp(6), dp(1), dp(6), dp(1));
        // ProgramAdapter shows at most one of the two badges at a time.
        this.catchupBadge.setVisibility(View.GONE);
        this.root.addView(this.catchupBadge);
    }

    /**
     * Rounds value times screen density; at density 1.5, dp(78) is 117.
     */
    public final int dp(int value) {
        return Math.round(((float) value) * this.context.getResources().getDisplayMetrics().density);
    }
}
