/*
 * Builds a channel row in code: a fixed-width number column, a logo box, a text column holding the
 * name and an EPG line, and a trailing favourite star. The views are kept in final fields so
 * ChannelAdapter can set their text, colours and visibility on each bind. Several colours and
 * sizes set here are replaced by that bind, so they serve only as starting values.
 */
package app.ui;

import recycler.BaseViewHolder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.Gravity;
import android.view.ViewGroup;

import com.melvedor.player.R;

public final class ChannelViewHolder extends BaseViewHolder {
    public final MarqueeHelper marqueeHelper;
    public final Context context;
    public final LinearLayout root;
    public final TextView epgView;
    public final TextView favoriteView;
    public final ImageView logoView;
    public final TextView nameView;
    public final TextView numberView;

    public ChannelViewHolder(LinearLayout itemView, Context context, MarqueeHelper marqueeHelper) {
        super(itemView);
        this.marqueeHelper = marqueeHelper;
        this.context = context;
        // root and itemView are the same LinearLayout, the one the adapter created.
        this.root = itemView;
        // The row is horizontal, with its children centred vertically.
        this.root.setOrientation(LinearLayout.HORIZONTAL);
        this.root.setGravity(Gravity.CENTER_VERTICAL);
        this.numberView = new TextView(context);
        this.numberView.setTextColor(-10193781);
        this.numberView.setTextSize(13.0f);
        this.numberView.setTypeface(Typeface.DEFAULT_BOLD);
        this.numberView.setSingleLine(true);
        // Numbers right-align within the fixed 26 dp column.
        this.numberView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        this.numberView.setLayoutParams(new LinearLayout.LayoutParams(dp(26), ViewGroup.LayoutParams.MATCH_PARENT));
        this.root.addView(this.numberView);
        this.logoView = new ImageView(context);
        this.logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.logoView.setBackgroundResource(R.drawable.bg_channel_logo_holder);
        this.logoView.setPadding(dp(4), dp(2), dp(4), dp(2));
        // The logo box is 42 by 34 dp and sits 8 dp from the number column; CENTER_INSIDE keeps
        // the image within it.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(42), dp(34));
        logoParams.leftMargin = dp(8);
        this.logoView.setLayoutParams(logoParams);
        this.root.addView(this.logoView);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the number, logo
        // and star.
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        texts.setPadding(dp(8), 0, 0, 0);
        this.nameView = new TextView(context);
        this.nameView.setTextColor(-1906448);
        this.nameView.setTextSize(16.0f);
        this.nameView.setTypeface(Typeface.DEFAULT_BOLD);
        this.nameView.setSingleLine(true);
        // Long names stay on one line and end in an ellipsis.
        this.nameView.setEllipsize(TextUtils.TruncateAt.END);
        this.nameView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        texts.addView(this.nameView);
        this.epgView = new TextView(context);
        this.epgView.setTextColor(-10193781);
        this.epgView.setTextSize(12.0f);
        // The EPG line is also capped at one line; ChannelAdapter hides it when there is no title.
        this.epgView.setMaxLines(1);
        this.epgView.setEllipsize(TextUtils.TruncateAt.END);
        this.epgView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        texts.addView(this.epgView);
        this.root.addView(texts);
        this.favoriteView = new TextView(context);
        // The star is always built; ChannelAdapter shows or hides it for favourites.
        this.favoriteView.setText("★");
        this.favoriteView.setTextColor(-18432);
        this.favoriteView.setTextSize(13.0f);
        this.favoriteView.setGravity(Gravity.CENTER_VERTICAL);
        // Wrap width lets the star take only its own width at the end of the row.
        this.favoriteView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.root.addView(this.favoriteView);
    }

    /**
     * Rounds value times screen density, so at density 2, dp(26) is 52 pixels.
     */
    public final int dp(int value) {
        return Math.round(((float) value) * this.context.getResources().getDisplayMetrics().density);
    }
}
