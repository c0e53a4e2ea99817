/*
 * Builds an overlay panel entirely in code. It shows the channel number, logo and name, a date,
 * the live status, the current and next program, a scrub bar over a time window, and start,
 * position and end time labels. The window bounds, position, live flag and behind-live lag live in
 * fields. setWindow, setPlaybackPosition and setLive change them and then call updateTimeLabels
 * and updateBehindLive, which redraw the labels from those fields. setWindow and
 * setPlaybackPosition clamp the position into the window. The panel starts hidden, and input from
 * the scrub bar and the back-to-live button is routed to helper listener objects bound to this
 * view.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvedor.player.R;

import app.listeners.PlaybackSeekListener;
import data.AppPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ChannelInfoView extends FrameLayout {

    // ─────────────────────────────────────────────
    // UI Elements – declared as final
    // ─────────────────────────────────────────────

    public final TextView channelNumberView;
    public final android.widget.ImageView channelLogoView;
    public final TextView channelNameView;
    public final TextView dateView;
    public final TextView liveIndicatorView;
    public final TextView backToLiveButton;
    public final TextView nowPlayingView;
    public final TextView nextProgramView;
    public final app.ui.ScrubberView scrubBar;
    public final TextView startTimeView;
    public final TextView positionTimeView;
    public final TextView behindLiveView;
    public final TextView speedView;
    public final TextView endTimeView;

    // ─────────────────────────────────────────────
    // Mutable state
    // ─────────────────────────────────────────────

    public final androidx.activity.TargetRunnable updateTask = new androidx.activity.TargetRunnable(19, this);

    public OnSeekListener seekListener;
    /**
     * The window bounds are epoch milliseconds and are formatted as HH:mm. setWindow keeps
     * windowEnd at least 1000 ms after windowStart.
     */
    public long windowStart = 0;
    public long windowEnd = 0;
    /**
     * The playback position in epoch milliseconds, clamped into the window by setWindow and
     * setPlaybackPosition.
     */
    public long position = 0;
    /**
     * The live-edge time passed to setLive. 0 means no reference, and the current clock is used in
     * its place.
     */
    public long liveReferenceMs = 0;
    /**
     * How far the position lags behind live, never negative. Setters reset it to 0 while live.
     */
    public long behindLiveMs = 0L;
    public boolean live = true;
    /**
     * Set by showSpeed. While it is true, updateBehindLive keeps the behind-live label hidden.
     */
    public boolean speedMode;
    /**
     * While true, setPlaybackPosition ignores new positions, but setWindow still moves the
     * position.
     */
    public boolean positionLocked = false;

    // ─────────────────────────────────────────────
    // Constructors
    // ─────────────────────────────────────────────

    public ChannelInfoView(Context context) {
        super(context);
        // The background is drawn by applyBackground, which also runs again whenever the theme is
        // reapplied.
        applyBackground();
        
        setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(10));
        // The panel starts hidden. fadeOut does nothing until something makes it visible.
        setVisibility(GONE);
        // A clickable view consumes touches, so taps on the panel do not reach the views behind
        // it.
        setClickable(true);
        int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;
        
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams mainParams = new LayoutParams(matchParent, matchParent);
        mainLayout.setLayoutParams(mainParams);
        addView(mainLayout);
        
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        
        int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The top row is a fixed 28 dp high. Its children are centred vertically inside it.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(matchParent, dpToPx(28));
        mainLayout.addView(topRow, rowParams);
        
        channelNumberView = new TextView(context);
        channelNumberView.setTextColor(0xFF00E5FF);
        channelNumberView.setTextSize(11);
        channelNumberView.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        channelNumberView.setGravity(Gravity.CENTER);
        channelNumberView.setBackgroundResource(R.drawable.bg_channel_num_pill);
        channelNumberView.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));

        LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(wrapContent, dpToPx(20));
        numParams.rightMargin = dpToPx(8);
        topRow.addView(channelNumberView, numParams);
        
        channelLogoView = new android.widget.ImageView(context);
        channelLogoView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        channelLogoView.setBackgroundResource(R.drawable.bg_channel_logo_holder);
        channelLogoView.setPadding(dpToPx(3), dpToPx(1), dpToPx(3), dpToPx(1));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(38), dpToPx(22));
        logoParams.rightMargin = dpToPx(10);
        channelLogoView.setLayoutParams(logoParams);
        // The logo holder starts hidden and takes no space in the row until it is made visible.
        channelLogoView.setVisibility(GONE);
        
        topRow.addView(channelLogoView);
        channelNameView = new TextView(context);
        channelNameView.setTextColor(0xFFFFFFFF);
        channelNameView.setTextSize(16);
        channelNameView.setTypeface(Typeface.DEFAULT_BOLD);
        channelNameView.setMaxLines(1);
        channelNameView.setEllipsize(TextUtils.TruncateAt.END);
        // A width of 0 with weight 1 makes the name fill whatever the other top-row items leave.
        // Long names are cut with an ellipsis.
        topRow.addView(channelNameView, new LinearLayout.LayoutParams(0, wrapContent, 1.0F));
        
        dateView = new TextView(context);
        dateView.setTextColor(0xFF94A3B8);
        dateView.setTextSize(11);
        dateView.setBackgroundResource(R.drawable.bg_date_capsule);
        dateView.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        dateView.setVisibility(GONE);

        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(wrapContent, wrapContent);
        dateParams.rightMargin = dpToPx(12);
        topRow.addView(dateView, dateParams);
        
        liveIndicatorView = new TextView(context);
        liveIndicatorView.setTextColor(0xFF00E676);
        liveIndicatorView.setTextSize(12);
        liveIndicatorView.setTypeface(Typeface.DEFAULT_BOLD);
        liveIndicatorView.setText(R.string.live_indicator);
        liveIndicatorView.setVisibility(VISIBLE);
        topRow.addView(liveIndicatorView, new LinearLayout.LayoutParams(wrapContent, wrapContent));
        
        backToLiveButton = new TextView(context);
        backToLiveButton.setText(R.string.back_to_live);
        backToLiveButton.setTextColor(0xFFFFFFFF);
        backToLiveButton.setTextSize(12);
        backToLiveButton.setTypeface(Typeface.DEFAULT_BOLD);
        backToLiveButton.setBackgroundResource(R.drawable.apple_pill_button);
        backToLiveButton.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        backToLiveButton.setVisibility(GONE);
        backToLiveButton.setFocusable(true);
        
        // Clicks on the back-to-live button go to a GenericClickListener bound to this view with
        // kind 2.
        backToLiveButton.setOnClickListener(new GenericClickListener(this, 2));
        topRow.addView(backToLiveButton, new LinearLayout.LayoutParams(wrapContent, wrapContent));
        
        LinearLayout subtitleRow = new LinearLayout(context);
        subtitleRow.setOrientation(LinearLayout.HORIZONTAL);
        subtitleRow.setGravity(Gravity.CENTER_VERTICAL);
        
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(matchParent, dpToPx(20));
        subParams.topMargin = dpToPx(4);
        mainLayout.addView(subtitleRow, subParams);
        
        nowPlayingView = new TextView(context);
        nowPlayingView.setTextColor(0xFFE2E8F0);
        nowPlayingView.setTextSize(14);
        nowPlayingView.setTypeface(Typeface.DEFAULT_BOLD);
        nowPlayingView.setMaxLines(1);
        nowPlayingView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleRow.addView(nowPlayingView, new LinearLayout.LayoutParams(0, wrapContent, 1.0F));
        
        nextProgramView = new TextView(context);
        nextProgramView.setTextColor(0xFF64748B);
        nextProgramView.setTextSize(12);
        nextProgramView.setMaxLines(1);
        nextProgramView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleRow.addView(nextProgramView, new LinearLayout.LayoutParams(wrapContent, wrapContent));
        
        scrubBar = new ScrubberView(context);
        
        // Scrub gestures are reported through a PlaybackSeekListener bound to this view with kind
        // 18.
        scrubBar.setOnScrubListener(new PlaybackSeekListener(18, this));
        LinearLayout.LayoutParams scrubParams = new LinearLayout.LayoutParams(matchParent, dpToPx(22));
        scrubParams.topMargin = dpToPx(4);
        mainLayout.addView(scrubBar, scrubParams);
        
        // A FrameLayout lets the start label sit at the left, the end label at the right and the
        // centre group in the middle, each placed independently of the others' widths.
        ViewGroup timeRow = new FrameLayout(context);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(matchParent, dpToPx(18));
        timeParams.topMargin = dpToPx(2);
        mainLayout.addView(timeRow, timeParams);
        
        startTimeView = new TextView(context);
        startTimeView.setTextColor(0xFF64748B);
        startTimeView.setTextSize(11);
        startTimeView.setTypeface(Typeface.MONOSPACE);
        timeRow.addView(startTimeView, new FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.START | Gravity.CENTER_VERTICAL));
        
        LinearLayout centerTimeRow = new LinearLayout(context);
        centerTimeRow.setOrientation(LinearLayout.HORIZONTAL);
        centerTimeRow.setGravity(Gravity.CENTER);
        timeRow.addView(centerTimeRow, new FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.CENTER));
        
        positionTimeView = new TextView(context);
        positionTimeView.setTextColor(0xFF00E5FF);
        positionTimeView.setTextSize(11);
        positionTimeView.setTypeface(Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        // The right padding separates the position time from the behind-live or speed label next
        // to it.
        positionTimeView.setPadding(0, 0, dpToPx(8), 0);
        centerTimeRow.addView(positionTimeView);
        
        behindLiveView = new TextView(context);
        behindLiveView.setTextColor(0xFFFF7A00);
        behindLiveView.setTextSize(11);
        behindLiveView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        behindLiveView.setBackgroundResource(R.drawable.bg_hud_behind_live);
        behindLiveView.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
        behindLiveView.setVisibility(GONE);
        centerTimeRow.addView(behindLiveView);
        
        speedView = new TextView(context);
        speedView.setTextColor(0xFF00E5FF);
        speedView.setTextSize(12);
        speedView.setTypeface(Typeface.DEFAULT_BOLD);
        speedView.setVisibility(GONE);
        centerTimeRow.addView(speedView);
        
        endTimeView = new TextView(context);
        endTimeView.setTextColor(0xFF64748B);
        endTimeView.setTextSize(11);
        endTimeView.setTypeface(Typeface.MONOSPACE);
        timeRow.addView(endTimeView, new FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    // ─────────────────────────────────────────────
    // Public instance methods
    // ─────────────────────────────────────────────

    public final void applyBackground() {
        // The sidebar opacity setting is used as the mode. Mode 1 and mode 2 pick more opaque
        // colours, and any other value picks the most translucent set. For example, mode 2 gives a
        // fully opaque top colour, 0xFF141C28, while mode 0 gives 0xB3141C28.
        int themeMode = AppPrefs.getSidebarOpacity();
        
        // Gradient and border colours depend on the theme mode.
        int topColor;
        int bottomColor;
        int strokeColor;
        if (themeMode != 1) {
            if (themeMode != 2) {
                topColor = 0xB3141C28;
                bottomColor = 0xC00A0E17;
                strokeColor = 0x22FFFFFF;
            } else {
                topColor = 0xFF141C28;
                bottomColor = 0xFF0A0E17;
                strokeColor = 0x33FFFFFF;
            }
        } else {
            topColor = 0xE0141C28;
            bottomColor = 0xE60A0E17;
            strokeColor = 0x2CFFFFFF;
        }

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor}
        );
        // A rectangle; the corner radius then rounds it.
        gradient.setShape(GradientDrawable.RECTANGLE);
        // The rectangle gets 20 dp rounded corners and a 1 dp border in the mode's stroke colour.
        gradient.setCornerRadius(dpToPx(20));
        gradient.setStroke(dpToPx(1), strokeColor);
        // A new drawable is built and set on every call, so calling this again after a settings
        // change replaces the old background.
        setBackground(gradient);
    }

    public final int dpToPx(int dp) {
        // Converts dp to pixels with the screen density and rounds to the nearest pixel. For
        // example, 20 dp at density 2.625 is 52.5, which rounds to 53 px.
        return Math.round((float) dp * getContext().getResources().getDisplayMetrics().density);
    }

    public final void fadeOut() {
        // A panel that is not visible is left alone, so repeated calls do not restart the fade.
        if (getVisibility() != VISIBLE) return;
        
        Animation fade = new AlphaAnimation(1.0F, 0.0F);
        fade.setDuration(300L);
        // An AlphaAnimation only changes how the view is drawn. Any change of visibility when the
        // 300 ms fade ends is left to the listener bound with kind 3.
        fade.setAnimationListener(new androidx.leanback.widget.TargetAnimationListener(this, 3));
        
        startAnimation(fade);
    }

    public final void setLive(long timeslider, boolean isLive) {
        live = isLive;
        // timeslider is taken as the live-edge time. When not live, the lag is that time minus the
        // position, floored at 0. For example, 10,000 and 4,000 give 6,000 ms behind.
        liveReferenceMs = timeslider;
        
        if (!isLive) {
            behindLiveMs = Math.max(0L, timeslider - position);
        } else {
            behindLiveMs = 0L;
        }
        
        scrubBar.setLiveEdgeVisible(isLive);
        liveIndicatorView.setVisibility(isLive ? VISIBLE : GONE);
        // The button's visibility is read before it changes, so focus is only requested when the
        // button newly appears.
        boolean buttonShown = backToLiveButton.getVisibility() == VISIBLE;
        backToLiveButton.setVisibility(isLive ? GONE : VISIBLE);
        // A button that appears in an info already on screen is never offered the focus by the
        // window (it has not been laid out yet), so it takes it here and the remote reaches it.
        if (!isLive && !buttonShown && isShown()) backToLiveButton.requestFocus();
        updateBehindLive();
    }

    public final void setProgramInfo(String title, String subtitle) {
        if (nowPlayingView != null) {
            if (title != null && !title.isEmpty()) {
                // A null or empty title shows the no-EPG text in place of the playing-now line.
                nowPlayingView.setText(getContext().getString(R.string.playing_now, title));
            } else {
                nowPlayingView.setText(R.string.no_epg_data);
            }
        }

        if (nextProgramView != null) {
            if (subtitle != null && !subtitle.isEmpty()) {
                nextProgramView.setText(getContext().getString(R.string.next_program, subtitle));
                nextProgramView.setVisibility(VISIBLE);
            } else {
                // With no next program, the view is cleared and removed from the layout, so the
                // current title can take the whole row.
                nextProgramView.setText("");
                nextProgramView.setVisibility(GONE);
            }
        }
    }

    public final void setWindow(long start, long end, long position) {
        windowStart = start;
        // The end is pushed to at least start + 1000 ms, so the range is never empty. Then the
        // position is clamped into it. For example, start 5,000, end 5,000 and position 9,000 give
        // windowEnd 6,000 and position 6,000.
        windowEnd = Math.max(start + 1000L, end);
        this.position = Math.max(start, Math.min(windowEnd, position));
        
        long clampedStart = windowStart;
        long clampedEnd = windowEnd;
        scrubBar.rangeStart = clampedStart;
        // The scrub bar gets the same range, and the minimum span is applied again for its own
        // bounds.
        scrubBar.rangeEnd = Math.max(clampedStart + 1000L, clampedEnd);
        scrubBar.position = this.position;
        scrubBar.invalidate();
        
        if (!live) {
            // With no live reference from setLive, the lag is measured against the current clock.
            long refMs = (liveReferenceMs > 0L) ? liveReferenceMs : System.currentTimeMillis();
            behindLiveMs = Math.max(0L, refMs - this.position);
        } else {
            behindLiveMs = 0L;
        }
        
        // The labels, scrub position and behind-live label are redrawn from the new fields.
        updateTimeLabels();
    }

    public final void showSpeed(int multiplier) {
        TextView speed = speedView;
        if (speed == null) return;
        
        speedMode = true;
        behindLiveView.setVisibility(GONE);
        // The multiplier is shown with an x suffix, so 4 becomes "4x". The behind-live label is
        // hidden while the speed label is showing.
        speed.setText(multiplier + "x");
        speed.setVisibility(VISIBLE);
    }

    // ─────────────────────────────────────────────
    // Public parameterless query methods (getters)
    // ─────────────────────────────────────────────

    public long getWindowEnd() {
        return windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    // ─────────────────────────────────────────────
    // Public instance methods
    // ─────────────────────────────────────────────

    public final void updateBehindLive() {
        if (speedMode) {
            behindLiveView.setVisibility(GONE);
            return;
        }
        
        long behindDelta = behindLiveMs;
        // A stored lag of 0 while not live is recomputed from the live reference, or from the
        // clock if there is none.
        if (behindDelta <= 0 && !live) {
            long refMs = (liveReferenceMs > 0L) ? liveReferenceMs : System.currentTimeMillis();
            behindDelta = Math.max(0L, refMs - position);
        }
        
        // The label is shown only when not live and more than 2 seconds behind. Smaller lags hide
        // it.
        if (!live && behindDelta > 2000L) {
            behindLiveView.setVisibility(VISIBLE);
            Context ctx = getContext();
            
            String durationStr;
            if (behindDelta <= 0) {
                durationStr = "0:00";
            } else {
                // Rounds to the nearest second and shows hours only when there is at least one.
                // For example, 3,725,600 ms gives 3,726 s, shown as "1:02:06", and 90,400 ms gives
                // 90 s, shown as "1:30".
                long seconds = (behindDelta + 500L) / 1000L;
                long hrs = seconds / 3600;
                long mins = (seconds % 3600) / 60;
                long secs = seconds % 60;
                if (hrs > 0) {
                    durationStr = String.format(Locale.getDefault(), "%d:%02d:%02d", hrs, mins, secs);
                } else {
                    durationStr = String.format(Locale.getDefault(), "%d:%02d", mins, secs);
                }
            }
            
            behindLiveView.setText(ctx.getString(R.string.timeshift_behind_live, durationStr));
        } else {
            behindLiveView.setVisibility(GONE);
        }
    }

    public final void updateTimeLabels() {
        // A new HH:mm formatter is made on each call, in the default locale and the default time
        // zone.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        
        positionTimeView.setText(timeFormat.format(new Date(position)));
        startTimeView.setText(timeFormat.format(new Date(windowStart)));
        endTimeView.setText(timeFormat.format(new Date(windowEnd)));
        
        // The scrub bar is moved before the behind-live label is refreshed, so both reflect the
        // same position.
        scrubBar.setPosition(position);
        updateBehindLive();
    }

    // ─────────────────────────────────────────────
    // Public void methods (alphabetical order)
    // ─────────────────────────────────────────────

    public void setBackToLiveVisible(boolean visible) {
        // The button and the live indicator are shown as opposites. The live field and the scrub
        // bar's live edge are not changed.
        backToLiveButton.setVisibility(visible ? VISIBLE : GONE);
        liveIndicatorView.setVisibility(visible ? GONE : VISIBLE);
    }

    public void setChannelLabel(String label) {
        channelNameView.setText(label);
    }

    public void setLiveEdgeVisible(boolean visible) {
        scrubBar.setLiveEdgeVisible(visible);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    public void setPlaybackPosition(long position) {
        // A locked position ignores playback updates entirely.
        if (positionLocked) return;
        
        long clamped = Math.max(windowStart, Math.min(windowEnd, position));
        // A position that clamps to the current value returns early and triggers no redraw.
        if (clamped == this.position) return;
        
        this.position = clamped;
        // The live edge moves on with the clock, so the lag of the new position is taken from it.
        if (!live) behindLiveMs = Math.max(0L, System.currentTimeMillis() - clamped);
        scrubBar.setPosition(clamped);
        updateTimeLabels();
    }

    public void setPrograms(List<ProgramSegment> segments) {
        scrubBar.setSegments(segments);

        String currentProgramTitle = null;
        // The segments are read back from the scrub bar after being set. The first segment whose
        // inclusive range holds the position wins, so a position on a shared boundary belongs to
        // the earlier segment in the list.
        for (ProgramSegment segment : scrubBar.getSegments()) {
            long pos = this.position;
            if (pos >= segment.start && pos <= segment.end) {
                currentProgramTitle = segment.title;
                break;
            }
        }

        // If no segment matches, or its title is empty, the playing-now text is left as it was.
        if (currentProgramTitle != null && !currentProgramTitle.isEmpty()) {
            nowPlayingView.setText(getContext().getString(R.string.playing_now, currentProgramTitle));
        }
    }
}
