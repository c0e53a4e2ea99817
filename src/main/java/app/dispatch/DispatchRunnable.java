/*
 * Runs one deferred action chosen by kind, with target and payload cast to the types that kind
 * expects, so the kind given to the constructor must match the objects passed with it. The cases
 * cover player playback-info updates, player message delivery, analytics and metadata forwarding,
 * cache refreshes, media preparation results, channel list reloads with EPG refresh, EPG load
 * results, stream switching, marquee start and update-status refresh. Any kind without its own
 * case falls to the update-status refresh.
 */
package app.dispatch;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.melvedor.player.model.Channel;
import com.melvedor.player.ui.MainActivity;
import com.melvedor.player.update.UpdateManager;
import com.orhanobut.hawk.Hawk;

import analytics.AnalyticsCollector;
import analytics.AnalyticsEvent;
import analytics.ErrorEvent;
import analytics.TagEvent;
import cache.CacheEntry;
import cache.CacheManager;
import app.inputmethod.DispatchAdapter;
import compat.ResultCodes;
import data.AppPrefs;
import data.ChannelRepository;
import app.update.download.ViewBackHandler;
import epg.EpgLoadTask;
import com.melvedor.player.epg.EpgManager;
import events.Assertions;
import events.EventForwarder;
import host.ExoHost;
import listener.ChannelListener;
import media.MediaInfo;
import media.PlaceholderTimeline;
import playback.MediaPeriodId;
import playback.PlaybackController;
import player.ConcatTimeline;
import player.ExoPlaybackException;
import player.MessageSink;
import player.PeriodPosition;
import player.PlaybackUpdate;
import player.Player;
import player.PlayerMessage;
import player.PlayerWrapper;
import source.LoadRequest;
import source.SourceHolder;
import source.SourceLoader;
import tasks.ReleaseTarget;
import timeline.Metadata;
import timeline.Period;
import timeline.Timeline;
import app.ui.ActivityHolder;
import app.ui.ChannelGuideView;
import app.ui.MarqueeHelper;
import app.ui.SettingsPanel;
import navigation.ChannelNavigator;
import util.Logger;
import widget.FontCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ResultCodes.report(target);
                // The NullPointerException is thrown after the report, so this branch never
                // completes normally.
                throw new NullPointerException();
            case 1:
                ((FontCallback) target).applyTypeface((Typeface) payload);
                break;
            case 2: {
                ChannelNavigator navigator = (ChannelNavigator) target;
                ((ChannelListener) payload).deliver(navigator.getSelectedChannel());
                break;
            }
            case 3: {
                Player player = (Player) target;
                PlaybackUpdate update = (PlaybackUpdate) payload;
                // Each update carries how many pending operations it completes, and the playback
                // info is applied only when the count reaches zero. Example: with two pending
                // operations and deltas of 1 each, the first update only records its position
                // change and the second applies everything.
                player.pendingOps -= update.opsDelta;
                // A position change is kept in pendingPosition and pendingFlag until the count
                // reaches zero, even if the final update carries none.
                if (update.positionChanged) {
                    player.pendingPosition = update.position;
                    player.pendingFlag = true;
                }
                if (player.pendingOps == 0) {
                    Timeline timeline = ((PeriodPosition) update.periodPosition).timeline;
                    // When the timeline goes from non-empty to empty, the pending window index and
                    // position are reset to -1 and 0.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.pendingWindowIndex = -1;
                        player.pendingPositionUs = 0L;
                    }
                    if (!timeline.isEmpty()) {
                        // A non-empty timeline must be a ConcatTimeline with one child per media
                        // source holder; checkState fails on a count mismatch, otherwise each
                        // holder gets the child at its own index.
                        List<Timeline> list = Arrays.asList(((ConcatTimeline) timeline).childTimelines);
                        Assertions.checkState(list.size() == player.mediaSourceHolders.size());
                        for (int i = 0; i < list.size(); i++) {
                            player.mediaSourceHolders.get(i).timeline = list.get(i);
                        }
                    }
                    boolean hasDiscontinuity = player.pendingFlag;
                    boolean positionDiscontinuity = false;
                    // unset time marker
                    long discontinuityPositionUs = -9223372036854775807L;
                    // A discontinuity is computed only when a position change was recorded, and
                    // counts as one when the period id or the start position differs from the
                    // current playback info; otherwise the position stays at the unset marker.
                    if (hasDiscontinuity) {
                        positionDiscontinuity =
                                !((PeriodPosition) update.periodPosition).periodId.equals(player.playbackInfo.periodId)
                                        || ((PeriodPosition) update.periodPosition).startPositionUs != player.playbackInfo.positionUs;
                        if (positionDiscontinuity) {
                            // For an empty timeline or an ad period the start position is used as
                            // is. Otherwise the period's offset in its window is added: a start of
                            // 2000000 us in a period 1000000 us into its window gives 3000000 us.
                            if (timeline.isEmpty() || ((PeriodPosition) update.periodPosition).periodId.isAd()) {
                                discontinuityPositionUs = ((PeriodPosition) update.periodPosition).startPositionUs;
                            } else {
                                PeriodPosition info = (PeriodPosition) update.periodPosition;
                                MediaPeriodId periodId = info.periodId;
                                long startPositionUs = info.startPositionUs;
                                Object periodUid = periodId.periodUid;
                                Period period = player.period;
                                timeline.getPeriod(periodUid, period);
                                discontinuityPositionUs = startPositionUs + period.positionInWindowUs;
                            }
                        }
                    }
                    // The flag is cleared before the update is applied so the next round starts
                    // without it, while the recorded pending position is still passed along.
                    player.pendingFlag = false;
                    player.updatePlaybackInfo((PeriodPosition) update.periodPosition, 1, positionDiscontinuity,
                            player.pendingPosition, discontinuityPositionUs, -1);
                }
                break;
            }
            case 4: {
                MessageSink sink = (MessageSink) target;
                PlayerMessage message = (PlayerMessage) payload;
                sink.getClass();
                try {
                    // waits for any thread currently holding the message's lock
                    synchronized (message) {}
                    // markProcessed(true) runs in the finally block, so the message is marked
                    // processed even when handleMessage throws.
                    try {
                        message.target.handleMessage(message.type, message.payload);
                    } finally {
                        message.markProcessed(true);
                    }
                } catch (ExoPlaybackException e) {
                    Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
                break;
            }
            case 5: {
                EventForwarder forwarder = (EventForwarder) target;
                String tag = (String) payload;
                PlayerWrapper wrapper = (PlayerWrapper) forwarder.receiver;
                AnalyticsCollector collector = (AnalyticsCollector) wrapper.player.analyticsCollector;
                // A new event is built from the player's collector and the tag is sent under event
                // code 1012 with TagEvent flag 0; cases 10 and 12 follow the same pattern with an
                // ErrorEvent under 1030 and a TagEvent with flag 1 under 1019.
                AnalyticsEvent event = collector.newEvent();
                collector.sendEvent(event, 1012, new TagEvent(event, tag, 0));
                break;
            }
            case 6:
                ((ReleaseTarget) target).getClass();
                throw new NullPointerException();
            case 7: {
                SourceLoader loader = (SourceLoader) target;
                LoadRequest request = (LoadRequest) payload;
                Container container = loader.container;
                // Finds the cache entry stored for the request's URI in the manager reached
                // through the loader's container, and refreshes it with true.
                Uri uri = request.uri;
                ((CacheManager) ((SourceHolder) container.content).manager).entries.get(uri).refresh(true);
                break;
            }
            case 8: {
                CacheEntry entry = (CacheEntry) target;
                Uri uri = (Uri) payload;
                entry.pending = false;
                entry.load(uri);
                break;
            }
            case 9: {
                PlaybackController controller = (PlaybackController) target;
                MediaInfo info = (MediaInfo) payload;
                // With no pending error the prepared media info becomes the timeline; with one, a
                // placeholder with an unset duration replaces it, while the duration below is
                // still read from info.
                if (controller.pendingError == null) {
                    controller.playbackTimeline = info;
                } else {
                    controller.playbackTimeline = new PlaceholderTimeline(-9223372036854775807L);
                }
                controller.durationUs = info.getDurationUs();
                // Media counts as live only while the controller is not released and the duration
                // is the unset marker; live media sets playback state 7, any other media 1.
                boolean live = !controller.released && info.getDurationUs() == -9223372036854775807L;
                controller.isLive = live;
                controller.playbackState = live ? 7 : 1;
                // An already started controller reports duration, seekability and liveness to its
                // listener; otherwise preparing is finished here.
                if (controller.started) {
                    long durationUs = controller.durationUs;
                    boolean seekable = info.isSeekable();
                    boolean liveFlag = controller.isLive;
                    controller.listener.onDurationKnown(durationUs, seekable, liveFlag);
                } else {
                    controller.finishPreparing();
                }
                break;
            }
            case 10: {
                EventForwarder forwarder = (EventForwarder) target;
                Exception error = (Exception) payload;
                ExoHost host = (ExoHost) forwarder.receiver;
                AnalyticsCollector collector = (AnalyticsCollector) ((PlayerWrapper) host).player.analyticsCollector;
                AnalyticsEvent event = collector.newEvent();
                collector.sendEvent(event, 1030, new ErrorEvent(event, error, 0));
                break;
            }
            case 11: {
                EventForwarder forwarder = (EventForwarder) target;
                Metadata metadata = (Metadata) payload;
                ExoHost host = (ExoHost) forwarder.receiver;
                Player player = ((PlayerWrapper) host).player;
                player.getClass();
                // The metadata is wrapped in a DispatchAdapter of kind 7 and queued on the
                // player's listener set as event 25.
                DispatchAdapter adapter = new DispatchAdapter(7, metadata);
                player.listeners.queueEvent(25, adapter);
                break;
            }
            case 12: {
                EventForwarder forwarder = (EventForwarder) target;
                String tag = (String) payload;
                ExoHost host = (ExoHost) forwarder.receiver;
                AnalyticsCollector collector = (AnalyticsCollector) ((PlayerWrapper) host).player.analyticsCollector;
                AnalyticsEvent event = collector.newEvent();
                collector.sendEvent(event, 1019, new TagEvent(event, tag, 1));
                break;
            }
            case 13: {
                ChannelRepository repository = (ChannelRepository) target;
                List<Channel> channels = (List<Channel>) payload;
                // Each registered holder runs the whole reload: restore the last played channel,
                // update the navigator and guide, refresh EPG matching and loading, then start
                // playback.
                for (ActivityHolder holder : repository.listeners) {
                    holder.getClass();
                    Log.i("MainActivity", "Channels updated: " + channels.size());
                    MainActivity activity = holder.activity;
                    activity.getClass();
                    // The stored URL defaults to an empty string, and the first playlist channel
                    // whose URLs include it decides the index.
                    String lastUrl = Hawk.get("app_last_channel_url", "");
                    ChannelRepository activityRepository = holder.activity.playlist;
                    activityRepository.getClass();
                    // position of the last played channel in the playlist, -1 if absent
                    int index = -1;
                    if (!TextUtils.isEmpty(lastUrl)) {
                        List loaded = activityRepository.channels;
                        for (int i = 0; i < loaded.size(); i++) {
                            if (((Channel) loaded.get(i)).hasUrl(lastUrl)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    // Example: if the last URL belongs to the third channel, index 2 is used; if
                    // it is empty or matches nothing, index stays -1, channel 0 is used and the
                    // log line notes it.
                    holder.activity.currentIndex = index < 0 ? 0 : index;
                    StringBuilder builder = new StringBuilder("Channels (re)loaded: url=").append(lastUrl)
                            .append(" → index=").append(holder.activity.currentIndex);
                    builder.append(index < 0 ? " (not in playlist, using 0)" : "");
                    Log.d("MainActivity", builder.toString());
                    // The navigator gets both the payload list and the activity playlist, and the
                    // selection is converted from the playlist index to the navigator's own
                    // position.
                    activity.navigator.setChannels(channels, activity.playlist.channels);
                    ChannelNavigator navigator = activity.navigator;
                    navigator.select(navigator.positionOf(activity.currentIndex));
                    ChannelGuideView guide = activity.browseController;
                    // The guide is touched only when it exists: it marks the current channel,
                    // re-shows the group being browsed, and the activity then refreshes it.
                    if (guide != null) {
                        guide.setCurrentChannel(activity.currentIndex);
                        guide.showGroup(guide.getBrowsedGroupIndex(), activity.currentIndex);
                        holder.activity.refreshGuide();
                    }
                    List<Channel> channelsList = holder.activity.playlist.channels;
                    // EPG work uses the activity playlist rather than the payload list, and is
                    // skipped when that list is null or empty.
                    if (channelsList != null && !channelsList.isEmpty()) {
                        EpgManager epgManager = holder.activity.epgManager;
                        epgManager.getClass();
                        if (channelsList.isEmpty()) {
                            Log.d("EpgManager", "No channels to load EPG for");
                        } else {
                            List<Channel> oldChannels = epgManager.channels;
                            // The previous list stays in oldChannels for comparison. The stored list
                            // is an unmodifiable copy, so later changes to the repository list do
                            // not reach it.
                            epgManager.channels = Collections.unmodifiableList(new ArrayList<>(channelsList));
                            List<String> configured = AppPrefs.getEpgUrls();
                            String compositeUrl = EpgManager.buildSourceKey(configured);
                            // A source counts as changed only when an earlier key exists and
                            // differs, so setting the first key ever does not discard data.
                            boolean sourceChanged = !epgManager.sourceKey.isEmpty() && !epgManager.sourceKey.equals(compositeUrl);
                            epgManager.sourceKey = compositeUrl;
                            // Matched EPG data is discarded if the source changed or a previous
                            // non-empty list differs in size; with equal sizes, every new
                            // channel's key must occur among the old keys. Example: old A,B and
                            // new A,C clears on C, while old A,B and new B,A keeps the data.
                            if (sourceChanged || (!oldChannels.isEmpty() && oldChannels.size() != epgManager.channels.size())) {
                                Log.d("EpgManager", "Playlist or EPG source changed, discarding matched EPG data");
                                epgManager.clearMatchedData();
                            } else if (!oldChannels.isEmpty()) {
                                List<Channel> newChannels = epgManager.channels;
                                HashSet<String> matchedKeys = new HashSet<>();
                                String key;
                                for (Channel ch : oldChannels) {
                                    if (ch != null) {
                                        key = EpgManager.channelKey(ch);
                                        matchedKeys.add(key);
                                    }
                                }
                                for (Channel ch : newChannels) {
                                    if (ch != null) {
                                        key = EpgManager.channelKey(ch);
                                        if (!matchedKeys.contains(key)) {
                                            Log.d("EpgManager", "Playlist or EPG source changed, discarding matched EPG data");
                                            epgManager.clearMatchedData();
                                            // One missing key is enough, so the loop stops after
                                            // clearing once.
                                            break;
                                        }
                                    }
                                }
                            }
                            // Only the first configured URL decides the source type: type 1 runs
                            // an EpgLoadTask through the manager, any other type requests EPG from
                            // the whole configured list.
                            if (configured.isEmpty()) {
                                Log.d("EpgManager", "No EPG source configured");
                            } else if (EpgManager.sourceTypeOf(configured.get(0)) == 1) {
                                Log.d("EpgManager", "DIYP source: loading cache now, channels on demand");
                                epgManager.execute(new EpgLoadTask(epgManager, 1));
                            } else {
                                Log.d("EpgManager", "Requesting EPG for " + channelsList.size() + " channels from " + configured);
                                epgManager.requestEpg(configured);
                            }
                        }
                    }
                    // Playback starts at the restored index after the EPG work, once for each
                    // holder.
                    activity.playChannel(activity.currentIndex);
                }
                break;
            }
            case 14: {
                EpgManager epgManager = (EpgManager) target;
                List<Channel> channelsList = (List<Channel>) payload;
                epgManager.getClass();
                boolean success = false;
                // Any exception from loadEpg is logged and counted as a failure; the finally block
                // always clears the loading flag, stores the result, sets the retry time and
                // notifies listeners.
                try {
                    success = epgManager.loadEpg(channelsList);
                } catch (Exception e) {
                    Log.e("EpgManager", "EPG load failed: " + e.getMessage(), e);
                } finally {
                    epgManager.loading = false;
                    epgManager.loaded = success;
                    // retry in a minute after a failed load
                    epgManager.nextRetryAt = success ? 0L : System.currentTimeMillis() + 60000L;
                    epgManager.notifyStateChanged();
                }
                break;
            }
            case 15: {
                MainActivity activity = (MainActivity) target;
                String url = (String) payload;
                // The stream switches to the URL with the request headers of the currently
                // selected channel, and the loading indicator is cleared afterwards.
                activity.player.switchUrl(url, ((Channel) activity.selection.value).headers);
                activity.setLoading(false);
                break;
            }
            case 16: {
                MarqueeHelper helper = (MarqueeHelper) target;
                TextView textView = (TextView) payload;
                TextView current = helper.currentView;
                // The marquee starts only if the text view is still the helper's current view, so
                // a request for a view replaced in the meantime does nothing.
                if (current == textView) {
                    helper.startMarquee(textView, true);
                }
                break;
            }
            // Any other kind treats the target as the update manager and tells each listener, as a
            // settings panel, to refresh its update status.
            default:
                for (ViewBackHandler handler : ((UpdateManager) target).listeners) {
                    ((SettingsPanel) handler).updateUpdateStatus();
                }
                break;
        }
    }
}
