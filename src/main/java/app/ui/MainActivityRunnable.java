/*
 * Runs one of several MainActivity tasks, chosen by the integer action code, in a single Runnable
 * class. The tasks are: toggling the channel info overlay, a one-second info tick, reconnecting
 * the player, applying changed preferences, hiding or committing typed channel numbers, hiding
 * controls, a 100 ms seek tick and refreshing the guide. The two tick cases keep themselves going
 * by posting activity.infoTicker and activity.seekTicker back onto activity.handler. Every case
 * reads and writes MainActivity fields and views directly, so it must run on the thread that owns
 * those views. Any code without its own case falls to the default, which calls
 * showChannelInfo(false).
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;
import com.melvedor.player.ui.MainActivity;

import data.AppPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MainActivityRunnable implements Runnable {

    public final MainActivity activity;
    /**
     * Chosen once at construction and switched on in run(); codes 0 to 8 have cases and anything
     * else reaches the default branch.
     */
    public final int action;

    public MainActivityRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            // Checks in priority order: an open channel list is closed first, otherwise a visible
            // info overlay fades out, otherwise the overlay is shown.
            case 0:
                if (activity.channelListOpen) {
                    activity.closeChannelList();
                    // The flag is reset after closing, so the next action 0 moves on to the
                    // overlay branches.
                    activity.channelListOpen = false;
                } else if (activity.channelInfo != null && activity.channelInfo.getVisibility() == View.VISIBLE) {
                    activity.channelInfo.fadeOut();
                } else {
                    activity.showChannelInfo(true);
                }
                break;
            case 1:
                // The whole tick sits inside this visibility check, so once the overlay is hidden
                // nothing re-posts the ticker and it stops.
                if (activity.channelInfo != null && activity.channelInfo.getVisibility() == View.VISIBLE) {
                    long currentTime = System.currentTimeMillis();
                    Channel channel = activity.playlist.getChannel(activity.currentIndex);
                    
                    // Sync live EPG update
                    if (activity.playbackState.timeShift && channel != null) {
                        long nowTime = activity.getPlaybackTime();
                        EpgManager.Program current = (EpgManager.Program) activity.playbackState.currentProgram;
                        
                        // The programme only switches once playback time reaches the current end;
                        // if current ends at 20:00 and nowTime is 20:00:01, the programme at
                        // nowTime is looked up.
                        if (current != null && nowTime >= current.endTime) {
                            EpgManager.Program next = activity.findProgram(channel, nowTime);
                            // Identity comparison keeps the overlay from being rewritten when the
                            // lookup returns the programme already shown.
                            if (next != null && next != activity.playbackState.currentProgram) {
                                activity.playbackState.currentProgram = next;
                                EpgManager.Program nextNext = activity.findNextProgram(channel, next.endTime);
                                String subtitle = nextNext != null ? nextNext.title : "";
                                activity.channelInfo.setProgramInfo(next.title, subtitle);
                                activity.channelInfo.setWindow(next.startTime, next.endTime, nowTime);
                            }
                        }
                        // Always update position for live time-shift
                        activity.channelInfo.setPlaybackPosition(nowTime);
                    } else {
                        // Non-live EPG update
                        if (channel != null) {
                            EpgManager.Program actualNow = activity.epgManager.getCurrentProgram(channel);
                            if (actualNow != null) {
                                // Update when the wall clock falls outside the displayed window;
                                // with a 18:00–19:00 window, exactly 19:00 already counts because
                                // the end is checked with >=.
                                boolean needsUpdate = currentTime >= activity.channelInfo.getWindowEnd() || currentTime < activity.channelInfo.getWindowStart();
                                if (needsUpdate) {
                                    String nextTitle = activity.epgManager.getNextTitle(channel);
                                    activity.channelInfo.setProgramInfo(actualNow.title, nextTitle != null ? nextTitle : "");
                                    activity.channelInfo.setWindow(actualNow.startTime, actualNow.endTime, currentTime);
                                }
                            }

                            // Advance the live buffer and the scrubber to the current time
                            ChannelInfoView info = activity.channelInfo;
                            // Reads the clock again rather than reusing currentTime, so position
                            // and buffer end use this moment.
                            long tickTime = System.currentTimeMillis();
                            // A locked position (set elsewhere on ChannelInfoView) keeps the
                            // scrubber from being moved by the clock.
                            if (!info.positionLocked && info.getVisibility() == View.VISIBLE) {
                                info.position = tickTime;
                                if (info.live) {
                                    // The window end only moves forward, even if the clock goes back.
                                    long bufferEnd = info.windowEnd = Math.max(info.windowEnd, tickTime);
                                    info.liveReferenceMs = tickTime;
                                    ScrubberView liveScrubber = info.scrubBar;
                                    // The scrubber starts at the window start and spans at least
                                    // one second; with windowStart 10000 and bufferEnd 10500,
                                    // rangeEnd becomes 11000, so the range never has zero or
                                    // negative width.
                                    liveScrubber.rangeEnd = Math.max((liveScrubber.rangeStart = info.windowStart) + 1000L, bufferEnd);
                                    liveScrubber.position = tickTime;
                                    // Forces a redraw with the new range and position.
                                    liveScrubber.invalidate();
                                }
                                info.updateTimeLabels();
                            }
                        }
                    }

                    // Check if we've run out of cached EPG data
                    ScrubberView scrubber = activity.channelInfo.scrubBar;
                    ArrayList<ProgramSegment> segments = scrubber.segments;
                    // With no segments there is nothing to compare against and the refresh check
                    // is skipped.
                    if (!segments.isEmpty()) {
                        ProgramSegment lastSeg = segments.get(segments.size() - 1);
                        // Once the scrubber passes the end of the last known segment, the overlay
                        // is rebuilt; this repeats on every tick while the position stays beyond
                        // it.
                        if (scrubber.position > lastSeg.end) {
                            Log.d("MainActivity", "Time-shift bar passed the last known programme, refreshing");
                            activity.showChannelInfo(false);
                        }
                    }

                    // Re-posted only from inside the visible branch, giving a one-second cadence
                    // while the overlay is shown.
                    activity.handler.postDelayed(activity.infoTicker, 1000L);
                }
                break;
            case 2:
                // Skips reconnecting after the activity is destroyed or when no player exists.
                if (!activity.destroyed && activity.player != null) {
                    Channel channel = activity.playlist.getChannel(activity.currentIndex);
                    if (channel != null) {
                        Log.i("MainActivity", "Reconnect attempt " + activity.reconnectAttempts + " for " + channel.name);
                        // The stall counter is reset before the player is restarted.
                        activity.stallCount = 0;
                        String url = channel.url();
                        // With no URL the attempt is still logged, but the player is left as it
                        // is.
                        if (url != null) {
                            // The old stream is released before the new URL and headers are set,
                            // and start() comes last.
                            activity.player.release();
                            activity.player.setUrl(url, channel.headers);
                            activity.player.start();
                        }
                    }
                }
                break;
            case 3:
                Set<String> keys;
                // Copying and clearing under the same lock means keys added during processing wait
                // for the next run and none are handled twice or dropped.
                synchronized (activity.changedPrefKeys) {
                    keys = new HashSet<>(activity.changedPrefKeys);
                    activity.changedPrefKeys.clear();
                }
                // The keys are drained even when the activity is destroyed; they are just not
                // applied.
                if (activity.destroyed) {
                    return;
                }
                runSettingsUpdate(keys);
                break;
            case 4:
                // The overlay is only hidden if no digits were typed; otherwise it stays up for
                // the pending number.
                if (activity.numberInput.length() <= 0) {
                    activity.numberOverlay.setVisibility(View.GONE);
                }
                break;
            case 5:
                int chNum = -1;
                try {
                    // Empty input, non-digits or a number beyond int range throws, leaving chNum
                    // at -1 so no channel is chosen.
                    chNum = Integer.parseInt(activity.numberInput.toString());
                } catch (NumberFormatException e) { }
                
                // Input and the pending timeout are cleared whatever the outcome, so a failed
                // entry starts fresh.
                activity.numberInput.setLength(0);
                activity.handler.removeCallbacks(activity.numberTimeout);
                if (activity.numberOverlay != null) activity.numberOverlay.setVisibility(View.GONE);
                
                Channel target = null;
                // Typed numbers are 1-based; typing 5 selects index 4.
                if (chNum >= 1) {
                    target = activity.playlist.getChannel(chNum - 1);
                }
                
                if (target != null) {
                    if (activity.channelListOpen) {
                        activity.closeChannelList();
                        activity.channelListOpen = false;
                    }
                    activity.currentIndex = chNum - 1;
                    // The navigator's selection follows the new index before playback switches.
                    activity.navigator.select(activity.navigator.positionOf(activity.currentIndex));
                    activity.playChannel(activity.currentIndex);
                } else {
                    Log.d("MainActivity", "No channel at number " + chNum);
                }
                break;
            case 6:
                activity.hideControls();
                break;
            case 7:
                if (activity.seeking) {
                    long now = SystemClock.uptimeMillis();
                    long elapsed = now - activity.seekLastTick;
                    activity.seekLastTick = now;
                    
                    int[] levels = TimingConstants.SEEK_SPEEDS;
                    // Read before the level is raised below, so this tick's offset uses the old
                    // speed.
                    int currentLevel = levels[activity.seekLevel];
                    // Offset grows by level * 10 ms per elapsed millisecond, signed by the seek direction
                    activity.seekOffset += Math.max(0L, elapsed) * currentLevel * 10000L / 1000L * activity.seekDirection;
                    
                    // Every 1.5 s of continuous seeking raises the level by one, stopping at index
                    // 2. TimingConstants.SEEK_SPEEDS therefore needs at least three entries.
                    if (now - activity.seekLevelStart >= 1500L) {
                        activity.seekLevelStart = now;
                        activity.seekLevel = Math.min(activity.seekLevel + 1, 2);
                        
                        // Notify UI of standard speed change
                        if (activity.channelInfo != null) {
                             activity.channelInfo.showSpeed(levels[activity.seekLevel]);
                        }
                    }
                    
                    if (activity.channelInfo != null) {
                        ChannelInfoView info = activity.channelInfo;
                        int shownLevel = levels[activity.seekLevel];
                        long offset = activity.seekOffset;

                        // Show speed and offset in place of the clock
                        TextView label = info.speedView;
                        if (label != null) {
                            // speedMode marks that the speed label has replaced the position
                            // clock.
                            info.speedMode = true;
                            info.positionTimeView.setVisibility(View.GONE);
                            // Seconds are truncated; an offset of -12500 ms at level value 4 shows
                            // as "4x · -12s".
                            long seconds = Math.abs(offset) / 1000L;
                            label.setText(new StringBuilder().append(shownLevel).append("x \u00b7 ").append(offset < 0L ? "-" : "+")
                                    .append(seconds).append("s").toString());
                            label.setVisibility(View.VISIBLE);
                        }

                        Channel channel = activity.playlist.getChannel(activity.currentIndex);
                        if (channel != null && activity.channelInfo != null) {
                            // Target time = base time + offset
                            long base = activity.playbackState.timeShift ? activity.getPlaybackTime() : System.currentTimeMillis();
                            long targetTime = base + offset;
                                
                            // Validate Range
                            long windowStart = activity.channelInfo.getWindowStart();
                            long windowEnd = activity.channelInfo.getWindowEnd();
                            
                            boolean outOfBounds = false;
                            // Bounds are only enforced for a valid window, with a positive start
                            // and an end after it; otherwise every target counts as in bounds.
                            if (windowStart > 0 && windowEnd > windowStart) {
                                if (targetTime < windowStart || targetTime > windowEnd) {
                                    outOfBounds = true;
                                }
                            }
                            
                            if (outOfBounds) {
                                 // If no programme covers the target, the overlay is left
                                 // unchanged for this tick.
                                 EpgManager.Program program = activity.findProgram(channel, targetTime);
                                 if (program != null) {
                                     // Only time-shift playback records the programme as current;
                                     // otherwise just the overlay changes.
                                     if (activity.playbackState.timeShift) activity.playbackState.currentProgram = program;
                                     
                                     EpgManager.Program next = activity.findNextProgram(channel, program.endTime);
                                     String nextTitle = (next != null) ? next.title : "";
                                     
                                     activity.channelInfo.setProgramInfo(program.title, nextTitle);
                                     activity.channelInfo.setWindow(program.startTime, program.endTime, targetTime);
                                 }
                            } else {
                                // In Bounds - Direct Update
                                activity.channelInfo.setPlaybackPosition(targetTime);
                            }
                        }
                    }
                    // Re-posted every 100 ms while seeking; once seeking is false the ticker
                    // stops.
                    activity.handler.postDelayed(activity.seekTicker, 100L);

                }
                break;
            case 8:
                activity.refreshGuide();
                break;
            default:
                activity.showChannelInfo(false);
                break;
        }
    }


    private void runSettingsUpdate(Set<String> keys) {
        // Each flag is true if any one of its keys changed in this batch.
        boolean playlistChanged = keys.contains("app_m3u_url") || keys.contains("app_m3u_file_path") || keys.contains("app_merge_same_name_channels");
        boolean guideChanged = keys.contains("app_epg_url") || keys.contains("app_epg_preference");

        if (playlistChanged && activity.playlist != null) {
            Log.d("MainActivity", "Playlist settings changed, reloading channels");
            activity.playlist.reload();
        }

        if (guideChanged && activity.epgManager != null) {
            Log.d("MainActivity", "Guide settings changed, reloading the guide");
            // Drop cached programmes and switch to the configured sources
            EpgManager manager = activity.epgManager;
            Log.d("EpgManager", "EPG source changed, dropping cached programmes");
            // The source key is emptied before the cache is cleared, then rebuilt from the current
            // URL list.
            manager.sourceKey = "";
            manager.clearCache();
            List<String> urls = AppPrefs.getEpgUrls();
            manager.sourceKey = EpgManager.buildSourceKey(urls);
            // A fetch is requested only when a URL exists, the first URL's source type is not 1
            // and the manager already has channels.
            if (!urls.isEmpty() && EpgManager.sourceTypeOf(urls.get(0)) != 1 && !manager.channels.isEmpty()) {
                manager.requestEpg(urls);
            }
            // The guide for the playing channel is requested whether or not the full fetch ran.
            Channel channel = activity.playlist.getChannel(activity.currentIndex);
            if (channel != null) {
                activity.epgManager.requestGuide(channel);
            }
        }

        // Theme and overlay background are reapplied only when the opacity key changed.
        if (keys.contains("app_sidebar_opacity")) {
            if (activity.browseController != null) activity.browseController.applyTheme();
            if (activity.channelInfo != null) activity.channelInfo.applyBackground();
        }

        // Runs on every drained batch, even when none of the keys above matched.
        activity.applySettings();
    }
}
