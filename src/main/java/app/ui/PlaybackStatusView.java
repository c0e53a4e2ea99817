/*
 * Shows a large centered title over a one-line subtitle in a panel that starts hidden; showStatus
 * fills both texts, makes the panel visible and raises it above its siblings.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.melvedor.player.R;

public final class PlaybackStatusView extends LinearLayout {
    public final TextView titleView;
    public final TextView subtitleView;

    public PlaybackStatusView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.bg_playback_status);
        // Padding is given in dp and converted with the display density, so 20 dp at density 2
        // gives 40 px; text sizes are in sp.
        setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12));
        setVisibility(View.GONE);

        this.titleView = new TextView(context);
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTextSize(40f);
        this.titleView.setGravity(Gravity.CENTER);
        addView(this.titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.subtitleView = new TextView(context);
        this.subtitleView.setTextColor(-16718337);
        this.subtitleView.setTextSize(14f);
        this.subtitleView.setMaxLines(1);
        this.subtitleView.setGravity(Gravity.CENTER);
        addView(this.subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    public final int dpToPx(int dp) {
        return Math.round(getContext().getResources().getDisplayMetrics().density * ((float) dp));
    }

    public final void showStatus(String title, String subtitle) {
        this.titleView.setText(title);
        // A null or empty subtitle is replaced by the unknown channel number string in a dimmer
        // color. A real subtitle sets the normal color again, so the color from an earlier call
        // does not carry over.
        if (subtitle == null || subtitle.isEmpty()) {
            this.subtitleView.setText(getContext().getString(R.string.channel_number_unknown));
            this.subtitleView.setTextColor(-6710887);
        } else {
            this.subtitleView.setText(subtitle);
            this.subtitleView.setTextColor(-16718337);
        }
        setVisibility(View.VISIBLE);
        bringToFront();
    }
}
