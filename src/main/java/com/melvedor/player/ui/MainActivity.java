/*
 * Runs the full-screen player and every overlay on top of it, building the view tree in code in
 * onCreate and wiring the playlist, the EPG and the preference subscriptions. Key input goes
 * through onKeyDown and onKeyUp, which route first to the settings panel, then to digit entry,
 * seeking and the guide, and last to channel switching. Playback state lives here: currentIndex,
 * the selection, the time-shift base and a reconnect back-off driven by the player's state
 * changes. All timers are Runnables posted on one main-thread handler, and onDestroy clears them
 * at once along with the subscriptions and the player.
 */
package com.melvedor.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.melvedor.player.R;
import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;
import com.orhanobut.hawk.Hawk;

import app.tls.CatchupUrlBuilder;
import app.ui.ActionRunnable;
import app.ui.ActivityHolder;
import app.ui.ActivityRef;
import app.ui.BrowseCategory;
import app.ui.ChannelGuideView;
import app.ui.ChannelInfoView;
import app.ui.ChannelSwitchTask;
import app.ui.DialogActionListener;
import app.ui.DoubleTapTouchListener;
import app.ui.GenericClickListener;
import app.ui.GestureHandler;
import app.ui.KeyCallbackRef;
import app.ui.MainActivityCallbacks;
import app.ui.MainActivityRef;
import app.ui.MainActivityRunnable;
import app.ui.PlaybackStatusView;
import app.ui.ProgramSegment;
import app.ui.SeekCompleteHandler;
import app.ui.SettingsPanel;
import app.ui.TimingConstants;
import bitmap.DownsampleModes;
import bitmap.InsideTransformation;
import data.AppPrefs;
import data.ChannelRepository;
import navigation.ChannelNavigator;
import request.RequestOptionsBase;
import xyz.doikki.videoplayer.player.VideoView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The main screen: the player with the channel info overlay, the three-column guide, the typed
 * channel number overlay and the settings panel, all built in code. Remote keys and touch drive
 * channel switching, the guide, catch-up and the hold-to-seek preview.
 */
public class MainActivity extends Activity {
    /**
     * Raised in onCreate and lowered in onDestroy, so it counts the instances not yet destroyed.
     */
    public static int activeCount;

    /** The info overlay hides itself this long after it was last shown. */
    public static final long INFO_HIDE_MS = 5000L;
    /** A typed channel number is committed this long after the last digit. */
    public static final long NUMBER_TIMEOUT_MS = 2000L;
    /** A seek target this close to now counts as live. */
    public static final long LIVE_EDGE_MS = 5000L;
    /** Request code of the settings panel's document picker. */
    public static final int REQUEST_PICK_PLAYLIST = 1001;

    /** Catch-up plays as time-shift: currentProgram is the programme being played back. */
    public static final class PlaybackState {
        public boolean timeShift;
        public Object currentProgram;
    }

    /** Holds the channel whose headers go with the playing URL. */
    public static final class Selection {
        public Object value;
    }

    /**
     * Every timer posts on this main-thread handler. Keeping one Runnable instance per timer lets
     * removeCallbacks cancel a pending post before a new one, so each timer has at most one post
     * pending.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable singleTapRunnable = new MainActivityRunnable(this, 0);
    public final Runnable infoTicker = new MainActivityRunnable(this, 1);
    public final Runnable reconnectRunnable = new MainActivityRunnable(this, 2);
    public final Runnable settingsRunnable = new MainActivityRunnable(this, 3);
    public final Runnable numberOverlayHider = new MainActivityRunnable(this, 4);
    public final Runnable numberTimeout = new MainActivityRunnable(this, 5);
    public final Runnable seekTicker = new MainActivityRunnable(this, 7);
    public final Runnable guideRefresher = new MainActivityRunnable(this, 8);
    /**
     * Pref keys gathered for the next settings batch; writers lock on the set because prefs may
     * change off the main thread.
     */
    public final Set<String> changedPrefKeys = new HashSet<>();
    /**
     * Digits typed so far, at most four; BACK empties it.
     */
    public final StringBuilder numberInput = new StringBuilder();
    public final PlaybackState playbackState = new PlaybackState();
    public final Selection selection = new Selection();

    public ChannelRepository playlist;
    public ChannelNavigator navigator;
    public EpgManager epgManager;
    public VideoView player;
    public ChannelInfoView channelInfo;
    public ChannelGuideView browseController;
    public PlaybackStatusView numberOverlay;
    public SettingsPanel settingsPanel;
    public ProgressBar loadingView;
    public FrameLayout root;
    public GestureDetector gestureDetector;
    public Dialog exitDialog;

    /** 0-based index of the playing channel in the playlist; its number is index + 1. */
    public int currentIndex;
    public boolean channelListOpen;
    public boolean destroyed;
    /**
     * Reconnect tries since the last good play. It picks the back-off delay and is reset by
     * playChannel, by startTimeShift and when the player reaches the playing state.
     */
    public int reconnectAttempts;
    public int stallCount;
    public boolean seeking;
    public long seekLastTick;
    public long seekLevelStart;
    public int seekLevel;
    /**
     * Seek distance gathered so far, in milliseconds, added to the playback time when the seek
     * ends; 0 means the press did not move.
     */
    public long seekOffset;
    public int seekDirection;
    public boolean hasPendingAction;
    public boolean verticalSwipeDisabled;
    public long lastTapTime;
    public boolean actionTriggered;

    /** Epoch time at which time-shift playback started, and the elapsed-realtime of that start. */
    private long timeShiftBase;
    private long timeShiftStartedAt;
    /**
     * Set once a held OK has fired its long press, so its key up does not also count as a tap.
     */
    private boolean centerLongPressed;
    private ActivityHolder repositoryHolder;
    private final ActivityRef playerListener = new ActivityRef(this);
    private final Consumer<String> prefsSubscriber = new Consumer<String>() {
        @Override
        public void accept(String key) {
            // Prefs may be written on any thread; the batch is applied on the main thread.
            synchronized (changedPrefKeys) {
                changedPrefKeys.add(key);
            }
            // Repeated posts collapse: a pending batch is removed before reposting, so a burst of
            // writes runs the settings batch once.
            handler.removeCallbacks(settingsRunnable);
            handler.post(settingsRunnable);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeCount++;
        // Children are added bottom to top, and a FrameLayout draws later children over earlier
        // ones: player, spinner, guide, info bar, number overlay, and the settings panel above
        // everything.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;

        player = new VideoView(this);
        player.addOnStateChangeListener(playerListener);
        root.addView(player, new FrameLayout.LayoutParams(match, match));

        loadingView = new ProgressBar(this);
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));

        navigator = new ChannelNavigator();
        playlist = new ChannelRepository();
        epgManager = new EpgManager(this);

        browseController = new ChannelGuideView(this, navigator);
        browseController.setVisibility(View.GONE);
        // The guide is driven by this activity's keys; its rows must not take focus and clicks.
        browseController.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        MainActivityCallbacks callbacks = new MainActivityCallbacks(this);
        browseController.setOnChannelSelectedListener(callbacks);
        browseController.setOnProgramClickListener(callbacks);
        browseController.setEpgManager(epgManager);
        root.addView(browseController, new FrameLayout.LayoutParams(wrap, match, Gravity.START));

        channelInfo = new ChannelInfoView(this);
        channelInfo.setOnSeekListener(new SeekCompleteHandler(this));
        // Clickable only to consume touches: focused, it would swallow OK (only its back-to-live
        // button takes focus).
        channelInfo.setFocusable(false);
        channelInfo.scrubBar.setFocusable(false);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(match, wrap, Gravity.BOTTOM);
        infoParams.setMargins(dp(32), 0, dp(32), dp(24));
        root.addView(channelInfo, infoParams);

        numberOverlay = new PlaybackStatusView(this);
        FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP | Gravity.END);
        numberParams.setMargins(0, dp(24), dp(32), 0);
        root.addView(numberOverlay, numberParams);

        settingsPanel = new SettingsPanel(this, new MainActivityRef(this));
        root.addView(settingsPanel, new FrameLayout.LayoutParams(match, match));

        gestureDetector = new GestureDetector(this, new GestureHandler(this));
        root.setOnTouchListener(new DoubleTapTouchListener(this));
        setContentView(root);

        // The subscriptions are added before reload, so the playlist's result reaches
        // repositoryHolder however soon it arrives.
        AppPrefs.subscribers.add(prefsSubscriber);
        repositoryHolder = new ActivityHolder(this);
        playlist.listeners.add(repositoryHolder);
        playlist.reload();
    }

    @Override
    protected void onDestroy() {
        // Set first, so a player error raised while releasing below schedules no reconnect.
        destroyed = true;
        activeCount--;
        AppPrefs.subscribers.remove(prefsSubscriber);
        if (playlist != null) playlist.listeners.remove(repositoryHolder);
        if (epgManager != null && browseController != null) {
            epgManager.listeners.remove(new KeyCallbackRef(browseController, 0));
        }
        // Drops every pending timer post at once, so no Runnable runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        if (settingsPanel != null) settingsPanel.hide();
        if (exitDialog != null) exitDialog.dismiss();
        if (player != null) {
            player.removeOnStateChangeListener(playerListener);
            player.release();
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Rounds dp to pixels: dp(48) at a density of 2.0 gives 96.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Channel currentChannel() {
        return playlist == null ? null : playlist.getChannel(currentIndex);
    }

    // ───────────────────────── playback ─────────────────────────

    /** Plays channel index live, remembers it and shows its info. Out-of-range indexes do nothing. */
    public void playChannel(int index) {
        Channel channel = playlist == null ? null : playlist.getChannel(index);
        if (channel == null) {
            return;
        }
        // Playing live always clears time-shift and the reconnect count, and cancels any pending
        // reconnect so it cannot replay the old channel.
        currentIndex = index;
        selection.value = channel;
        playbackState.timeShift = false;
        playbackState.currentProgram = null;
        reconnectAttempts = 0;
        handler.removeCallbacks(reconnectRunnable);
        String url = channel.url();
        // A channel without a URL still becomes current and shows its info, but nothing plays.
        if (url == null) {
            showChannelInfo(true);
            return;
        }
        // The URL is stored in Hawk under app_last_channel_url before playback starts.
        Hawk.put("app_last_channel_url", url);
        if (epgManager != null) epgManager.requestGuide(channel);
        Log.i("MainActivity", "Play channel " + (index + 1) + " " + channel.name + ": " + url);
        setLoading(true);
        new ActionRunnable(this, url, channel, index, 0).run();
    }

    /** Plays a past (or the airing) programme from its start through the channel's catch-up URL. */
    public void playCatchup(Channel channel, EpgManager.Program program) {
        if (channelListOpen) {
            closeChannelList();
            channelListOpen = false;
        }
        // Only programmes that have already started can be played back; the one on air plays from
        // its start, behind live.
        if (program.startTime >= System.currentTimeMillis()) {
            Toast.makeText(this, R.string.catchup_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        startTimeShift(channel, program, program.startTime, program.endTime);
    }

    /**
     * Nothing changes when the channel gives no catch-up URL. Otherwise the time-shift state is
     * set before the switch, so showChannelInfo and getPlaybackTime see the new base.
     */
    private void startTimeShift(Channel channel, EpgManager.Program program, long from, long to) {
        String url = CatchupUrlBuilder.buildUrl(channel, from, to);
        if (url == null) {
            Toast.makeText(this, R.string.catchup_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("MainActivity", "Catch-up of " + channel.name + ": " + url);
        selection.value = channel;
        playbackState.timeShift = true;
        playbackState.currentProgram = program;
        timeShiftBase = from;
        timeShiftStartedAt = SystemClock.elapsedRealtime();
        reconnectAttempts = 0;
        handler.removeCallbacks(reconnectRunnable);
        new ChannelSwitchTask(this, url, channel, 1).run();
        showChannelInfo(true);
    }

    /**
     * Seeks the playing channel to an epoch time: near now means live, a past time plays the
     * channel's catch-up from there (to the end of the programme airing then).
     */
    public void seekTo(long target) {
        Channel channel = currentChannel();
        if (channel == null) return;
        long now = System.currentTimeMillis();
        // Example: a target 3 s ago counts as live, since LIVE_EDGE_MS is 5 s. Live playback then
        // only refreshes the info, while time-shift goes back to the live URL.
        if (target >= now - LIVE_EDGE_MS) {
            if (playbackState.timeShift) {
                playChannel(currentIndex);
            } else {
                showChannelInfo(true);
            }
            return;
        }
        EpgManager.Program program = findProgram(channel, target);
        if (!channel.hasCatchup()) {
            Toast.makeText(this, R.string.catchup_not_available, Toast.LENGTH_SHORT).show();
            showChannelInfo(true);
            return;
        }
        // Plays from the target to the end of the programme on air at that time, or up to now when
        // the guide has no entry; a target 20 minutes into a programme starts 20 minutes in.
        startTimeShift(channel, program, target, program != null ? program.endTime : now);
    }

    /** Epoch time of what is on screen: the time-shift position, or now when live. */
    public long getPlaybackTime() {
        if (!playbackState.timeShift) {
            return System.currentTimeMillis();
        }
        // elapsedRealtime keeps counting across wall-clock changes: 90 s after starting at from,
        // the position is from + 90 s.
        return timeShiftBase + (SystemClock.elapsedRealtime() - timeShiftStartedAt);
    }

    public EpgManager.Program findProgram(Channel channel, long time) {
        if (epgManager == null || channel == null) return null;
        for (EpgManager.Program p : epgManager.getPrograms(channel)) {
            // The window is half-open: at a programme's end time, the next programme is the match.
            if (time >= p.startTime && time < p.endTime) {
                return p;
            }
        }
        return null;
    }

    public EpgManager.Program findNextProgram(Channel channel, long time) {
        if (epgManager == null || channel == null) return null;
        for (EpgManager.Program p : epgManager.getPrograms(channel)) {
            // Called with a programme's end time, this returns a back-to-back programme that
            // starts exactly then.
            if (p.startTime >= time) {
                return p;
            }
        }
        return null;
    }

    /** Called by the player listener: playing resets the back-off, an error schedules a reconnect. */
    public void onPlayStateChanged(int state) {
        if (state == VideoView.STATE_PREPARING) {
            setLoading(true);
        } else if (state == VideoView.STATE_PLAYING) {
            setLoading(false);
            reconnectAttempts = 0;
        } else if (state == VideoView.STATE_ERROR && !destroyed) {
            setLoading(false);
            // The reconnect replays the channel's live URL, so a failed catch-up ends here.
            playbackState.timeShift = false;
            playbackState.currentProgram = null;
            long[] delays = TimingConstants.DELAYS_MS;
            // The attempt count indexes the delay table and stays on the last entry once it runs
            // past the end: with three delays, the fourth and every later retry wait delays[2].
            long delay = delays[Math.min(reconnectAttempts, delays.length - 1)];
            reconnectAttempts++;
            Log.w("MainActivity", "Playback error, reconnecting in " + delay + " ms");
            // Removing before posting keeps a single reconnect pending however many errors arrive.
            handler.removeCallbacks(reconnectRunnable);
            handler.postDelayed(reconnectRunnable, delay);
        }
    }

    public void setLoading(boolean loading) {
        if (loadingView != null) loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void onChannelSwitched(boolean switched) {
        if (switched) {
            showChannelInfo(true);
        }
    }

    // ───────────────────────── overlays ─────────────────────────

    /**
     * Fills the info panel for the playing channel: number, logo, name, date, programme titles,
     * window and time bar. userRequest also shows it and restarts its auto-hide and ticker.
     */
    public void showChannelInfo(boolean userRequest) {
        Channel channel = currentChannel();
        ChannelInfoView info = channelInfo;
        if (info == null || channel == null) return;
        // The number shown is 1-based: index 0 shows 1.
        info.channelNumberView.setText(String.valueOf(currentIndex + 1));
        info.setChannelLabel(channel.name);
        if (channel.logo != null && !channel.logo.isEmpty()) {
            info.channelLogoView.setVisibility(View.VISIBLE);
            RequestManager requestManager = Glide.with(this);
            Context glideContext = requestManager.context;
            Glide glide = requestManager.glide;
            RequestOptionsBase request = new RequestBuilder(glide, requestManager, Drawable.class, glideContext).load(channel.logo);
            ((RequestBuilder) request.scaleOnlyTransform(DownsampleModes.INSIDE, new InsideTransformation(), true)).into(info.channelLogoView);
        } else {
            info.channelLogoView.setVisibility(View.GONE);
        }
        long now = System.currentTimeMillis();
        boolean timeShift = playbackState.timeShift;
        // The date and programme follow the playback position, so catch-up shows the day and
        // programme being watched rather than today's.
        long position = getPlaybackTime();
        info.dateView.setText(new SimpleDateFormat("EEE dd.MM", Locale.getDefault()).format(new Date(position)));
        info.dateView.setVisibility(View.VISIBLE);
        EpgManager.Program current = findProgram(channel, position);
        // During time-shift, the played programme is kept current as playback crosses into the
        // next one.
        if (timeShift && current != null) playbackState.currentProgram = current;
        EpgManager.Program next = current != null ? findNextProgram(channel, current.endTime) : null;
        info.setLive(now, !timeShift);
        info.setProgramInfo(current != null ? current.title : null, next != null ? next.title : null);
        List<ProgramSegment> segments = new ArrayList<>();
        if (current != null) {
            info.setWindow(current.startTime, current.endTime, position);
            segments.add(new ProgramSegment(current.startTime, current.endTime, current.title));
        } else {
            // Without a guide the bar shows the last half hour up to the playing time.
            info.setWindow(position - 30 * 60 * 1000L, position, position);
        }
        info.setPrograms(segments);
        if (userRequest) {
            // clearAnimation stops a fade-out in progress, so a panel that was fading shows fully;
            // the hide timer and the 1 s ticker then restart from now.
            info.clearAnimation();
            info.setVisibility(View.VISIBLE);
            info.removeCallbacks(info.updateTask);
            info.postDelayed(info.updateTask, INFO_HIDE_MS);
            handler.removeCallbacks(infoTicker);
            handler.postDelayed(infoTicker, 1000L);
        }
    }

    public void hideControls() {
        if (channelListOpen) {
            closeChannelList();
            channelListOpen = false;
        }
        if (channelInfo != null) channelInfo.fadeOut();
    }

    private void typeDigit(int digit) {
        // A fifth digit is ignored: input stops at four.
        if (numberInput.length() >= 4) return;
        numberInput.append(digit);
        // Example: typing 1 then 2 looks up index 11; a lone 0 matches nothing, and '05' parses as
        // 5. Each digit restarts the commit timeout.
        int number = Integer.parseInt(numberInput.toString());
        Channel channel = number >= 1 && playlist != null ? playlist.getChannel(number - 1) : null;
        numberOverlay.showStatus(numberInput.toString(), channel != null ? channel.name : null);
        handler.removeCallbacks(numberTimeout);
        handler.postDelayed(numberTimeout, NUMBER_TIMEOUT_MS);
    }

    /** Leaves catch-up for the live stream when needed (the back-to-live button), then tells resId. */
    public void backToLive(int resId) {
        if (playbackState.timeShift) {
            playChannel(currentIndex);
        }
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void refreshTheme() {
        root.setBackgroundColor(Color.BLACK);
    }

    /** Re-reads the display settings the guide rows show (EPG line, catch-up badge). */
    public void applySettings() {
        // Runs at once on the calling thread rather than being posted.
        guideRefresher.run();
    }

    public void refreshGuide() {
        ChannelGuideView guide = browseController;
        if (guide == null) return;
        guide.channelAdapter.refresh();
        if (guide.programAdapter != null) guide.programAdapter.refresh();
    }

    // ───────────────────────── guide ─────────────────────────

    public void openChannelList() {
        ChannelGuideView guide = browseController;
        // An empty or missing playlist leaves the guide closed and channelListOpen false.
        if (guide == null || playlist == null || playlist.channels.isEmpty()) return;
        channelListOpen = true;
        // A channel picked in the guide closes it again (runPendingAction).
        hasPendingAction = true;
        guide.setVisibility(View.VISIBLE);
        // The guide opens on the group last browsed, with the playing channel marked and the
        // channel column focused.
        guide.setCurrentChannel(currentIndex);
        guide.showGroup(guide.getBrowsedGroupIndex(), currentIndex);
        guide.focusChannelColumn();
        guideRefresher.run();
    }

    public void closeChannelList() {
        if (browseController != null) {
            // The close is posted to the guide's queue; each caller clears channelListOpen itself
            // right after.
            browseController.post(new androidx.activity.TargetRunnable(14, browseController));
        }
    }

    public void runPendingAction() {
        closeChannelList();
        channelListOpen = false;
    }

    private boolean onGuideKeyDown(int keyCode) {
        ChannelGuideView guide = browseController;
        BrowseCategory panel = guide.getFocusPanel();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT walks from programmes to channels to groups, and from groups it closes the
                // guide; RIGHT walks the other way and stops at programmes.
                if (panel == BrowseCategory.PROGRAMS) {
                    guide.focusChannelColumn();
                } else if (panel == BrowseCategory.CHANNELS) {
                    guide.focusGroupColumn();
                } else {
                    closeChannelList();
                    channelListOpen = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (panel == BrowseCategory.GROUPS) {
                    guide.focusChannelColumn();
                } else if (panel == BrowseCategory.CHANNELS) {
                    guide.focusProgramColumn();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                // In the guide, DOWN and CHANNEL_DOWN move +1 down the list, while outside the
                // guide UP switches to the next channel.
                int step = keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1;
                if (panel == BrowseCategory.GROUPS) {
                    int group = guide.getBrowsedGroupIndex() + step;
                    // A group step beyond either end is ignored: below 0, or where getGroup
                    // returns null.
                    if (group >= 0 && guide.channelSource.getGroup(group) != null) {
                        guide.showGroup(group, guide.selectedChannelNumber);
                    }
                } else if (panel == BrowseCategory.CHANNELS) {
                    // The step is taken from the selected channel's position in channelIds; no
                    // range check is made here.
                    guide.selectChannelAt(guide.channelIds.indexOf(guide.selectedChannelNumber) + step);
                } else if (guide.programAdapter != null) {
                    int index = guide.selectedProgramIndex + step;
                    if (index < 0 || index >= guide.programAdapter.programs.size()) {
                        // Past either end of the day's list the next or previous day opens.
                        guide.moveDay(step);
                    } else {
                        guide.selectedProgramIndex = index;
                        guide.programAdapter.setSelectedPosition(index);
                        guide.scrollToCenter(guide.programList, index, 40);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** OK in the guide: a group opens, a channel plays, a programme plays catch-up. */
    private void onGuidePick() {
        ChannelGuideView guide = browseController;
        BrowseCategory panel = guide.getFocusPanel();
        if (panel == BrowseCategory.GROUPS) {
            // The guide's rows cannot take focus or clicks, so OK calls the adapters' listeners
            // directly with the selected position.
            guide.groupAdapter.listener.onItemClick(guide.getBrowsedGroupIndex());
        } else if (panel == BrowseCategory.CHANNELS) {
            guide.channelAdapter.listener.onItemClick(guide.channelIds.indexOf(guide.selectedChannelNumber));
        } else if (guide.programAdapter != null && guide.programAdapter.clickListener != null) {
            guide.programAdapter.clickListener.onItemClick(guide.selectedProgramIndex);
        }
    }

    // ───────────────────────── seeking ─────────────────────────

    private void startSeek(int direction) {
        // A seek already running is kept, so key repeats while the key is held do not restart it.
        if (seeking) return;
        if (playlist == null || currentChannel() == null) return;
        seeking = true;
        seekDirection = direction;
        seekLevel = 0;
        seekOffset = 0;
        seekLastTick = seekLevelStart = SystemClock.uptimeMillis();
        showChannelInfo(true);
        // The info panel's delayed updateTask is removed so the panel stays up for the whole seek.
        channelInfo.removeCallbacks(channelInfo.updateTask);
        channelInfo.showSpeed(TimingConstants.SEEK_SPEEDS[0]);
        handler.removeCallbacks(seekTicker);
        handler.post(seekTicker);
    }

    /** Key up ends the preview and seeks to where it got to. */
    private void finishSeek() {
        if (!seeking) return;
        seeking = false;
        handler.removeCallbacks(seekTicker);
        ChannelInfoView info = channelInfo;
        info.speedMode = false;
        info.speedView.setVisibility(View.GONE);
        info.positionTimeView.setVisibility(View.VISIBLE);
        long offset = seekOffset;
        seekOffset = 0;
        // A press that never moved only refreshes the info.
        if (offset == 0) {
            showChannelInfo(true);
            return;
        }
        // Example: live playback with an offset of -600000 ms seeks to ten minutes ago, which
        // plays catch-up if the channel has it.
        seekTo(getPlaybackTime() + offset);
    }

    // ───────────────────────── keys and touch ─────────────────────────

    private void switchChannel(int step) {
        int count = playlist == null ? 0 : playlist.channels.size();
        if (count == 0) return;
        // Wraps both ways: with 10 channels, index 0 and step -1 give ((-1 % 10) + 10) % 10 = 9,
        // and index 9 with step 1 gives 0.
        int index = ((currentIndex + step) % count + count) % count;
        // The navigator's selection moves first, so it matches the channel about to play.
        navigator.select(navigator.positionOf(index));
        playChannel(index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While settings show, only BACK and MENU are handled here, closing the panel; other keys
        // get the default handling.
        if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                settingsPanel.hide();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        // Digits come before everything else, even with the guide open.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            typeDigit(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }
        int repeat = event.getRepeatCount();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // repeat == 0 keeps a held key from acting again on each auto-repeat.
                if (repeat == 0) settingsPanel.show();
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (repeat == 0) onBack();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // A press starts with the flag cleared. The first auto-repeat of a held OK fires
                // the long press once, except while the guide is open, where holding OK does
                // nothing more.
                if (repeat == 0) {
                    centerLongPressed = false;
                } else if (!centerLongPressed && !channelListOpen) {
                    centerLongPressed = true;
                    handleLongPress();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                startSeek(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 1 : -1);
                return true;
            default:
                break;
        }
        // Keys the guide does not use fall through to the playback keys below.
        if (channelListOpen && onGuideKeyDown(keyCode)) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // UP and CHANNEL_UP go to the next channel (+1), DOWN and CHANNEL_DOWN to the
                // previous one.
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    // Held while the info shows: seek; a short press is handled on key up.
                    if (repeat > 0) startSeek(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                } else if (repeat == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) openChannelList(); else showChannelInfo(true);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE) {
            return super.onKeyUp(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // A press that fired the long press does nothing on release; otherwise OK picks in
                // the guide or acts as a single tap.
                if (!centerLongPressed) {
                    if (channelListOpen) onGuidePick(); else singleTapRunnable.run();
                }
                centerLongPressed = false;
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                finishSeek();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Releasing LEFT or RIGHT ends a seek. A short LEFT with the info showing opens
                // the guide here, on the release that onKeyDown left for key up.
                if (seeking) {
                    finishSeek();
                } else if (!channelListOpen && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        && channelInfo.getVisibility() == View.VISIBLE) {
                    openChannelList();
                }
                return true;
            // Consumed on release as well, since both act on key down.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /** BACK closes what is open, innermost first; on the bare screen it asks to exit. */
    private void onBack() {
        // One level per press: typed digits first, then a seek, the guide and the info panel; only
        // the bare screen offers exit.
        if (numberInput.length() > 0) {
            numberInput.setLength(0);
            handler.removeCallbacks(numberTimeout);
            numberOverlayHider.run();
        } else if (seeking) {
            finishSeek();
        } else if (channelListOpen) {
            closeChannelList();
            channelListOpen = false;
        } else if (channelInfo.getVisibility() == View.VISIBLE) {
            channelInfo.fadeOut();
        } else {
            showExitDialog();
        }
    }

    public void showExitDialog() {
        Dialog dialog = new Dialog(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(20), dp(24), dp(16));
        box.setBackgroundColor(0xFF1E293B);
        TextView title = new TextView(this);
        title.setText(R.string.exit_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20f);
        box.addView(title);
        TextView message = new TextView(this);
        message.setText(R.string.exit_message);
        message.setTextColor(0xFFCBD5E1);
        message.setPadding(0, dp(8), 0, dp(16));
        box.addView(message);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(this);
        cancel.setText(R.string.exit_cancel);
        cancel.setOnClickListener(new GenericClickListener(dialog, 0));
        cancel.setBackgroundResource(R.drawable.apple_pill_button);
        buttons.addView(cancel);
        Button ok = new Button(this);
        ok.setText(R.string.exit_confirm);
        ok.setOnClickListener(new DialogActionListener(this, dialog, 0));
        ok.setBackgroundResource(R.drawable.apple_pill_button);
        // The window focuses it when shown (a view not yet attached cannot take focus in touch mode).
        ok.setFocusedByDefault(true);
        buttons.addView(ok);
        box.addView(buttons);
        dialog.setContentView(box);
        exitDialog = dialog;
        dialog.show();
        // Focus is requested again after show, in case the window has not applied the default
        // focus.
        ok.requestFocus();
    }

    public void runAction() {
        settingsPanel.show();
    }

    public void onSwipeLeft() {
        if (channelListOpen) {
            closeChannelList();
            channelListOpen = false;
        }
    }

    public void onSwipeRight() {
        if (!channelListOpen) openChannelList();
    }

    public void onSwipeUp() {
        switchChannel(1);
    }

    public void onSwipeDown() {
        switchChannel(-1);
    }

    /** Long press toggles the playing channel in Favourites. */
    public void handleLongPress() {
        Channel channel = currentChannel();
        if (channel == null || navigator == null) return;
        boolean added = navigator.toggleFavorite(channel);
        Toast.makeText(this, getString(added ? R.string.favorite_added : R.string.favorite_removed, channel.name),
                Toast.LENGTH_SHORT).show();
        // The open guide is redrawn at the same group and channel so its rows show the change.
        if (browseController != null && channelListOpen) {
            browseController.showGroup(browseController.getBrowsedGroupIndex(), browseController.selectedChannelNumber);
        }
        guideRefresher.run();
    }

    public void handleDoubleTap() {
        if (channelListOpen) {
            closeChannelList();
            channelListOpen = false;
        } else {
            openChannelList();
        }
    }

    // ───────────────────────── settings ─────────────────────────

    /** The settings panel's document picker: the picked playlist is copied and used. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's own request with a document is handled; a cancelled pick returns here
        // without a message.
        if (requestCode != REQUEST_PICK_PLAYLIST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String path = null;
        // try-with-resources closes the stream whether the copy works or not; a failed copy is
        // logged and leaves path null.
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream != null) path = settingsPanel.saveLocalPlaylist(stream);
        } catch (Exception e) {
            Log.e("MainActivity", "Error importing picked M3U file", e);
        }
        if (path == null) {
            int errorRes = settingsPanel.errorMessageRes;
            // The panel's error is read once and reset, so a later failure without its own message
            // shows the generic copy error.
            settingsPanel.errorMessageRes = SettingsPanel.ERROR_MESSAGE_NONE;
            Toast.makeText(this, errorRes == SettingsPanel.ERROR_MESSAGE_NONE ? R.string.m3u_file_copy_error : errorRes, Toast.LENGTH_LONG).show();
            return;
        }
        // The copied playlist's path is stored under app_m3u_file_path before the panel's text is
        // updated.
        AppPrefs.put("app_m3u_file_path", path);
        Toast.makeText(this, getString(R.string.m3u_scan_imported, uri.getLastPathSegment()), Toast.LENGTH_SHORT).show();
        settingsPanel.updateM3uFileText();
    }
}
