/*
 * Drives the media engine's metadata renderer, codec message handler, dispatch runnables, counters
 * and data-spec builder directly, without a running player. Most tests choose behaviour by handing
 * a target and an integer selector to DispatchRunnable or TargetRunnable, call run on the test
 * thread, and then inspect the target's public fields. The renderer test registers a title decoder
 * in the static Defaults instance and feeds the renderer a scripted read source, so format, sample
 * timing and end of stream are controlled one read at a time.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import androidx.activity.TargetRunnable;

import app.dispatch.Container;
import app.dispatch.DispatchRunnable;
import app.dispatch.MessageHandler;
import app.update.download.ApkInstaller;
import cache.CacheEntry;
import cache.CacheManager;
import common.FormatHolder;
import d1.RangedUri;
import d1.Representation;
import decoder.AsyncCodec;
import decoder.CodecBuffer;
import media.DecoderInputBuffer;
import media.MediaInfo;
import media.PlaceholderTimeline;
import metadata.Defaults;
import metadata.MetadataRenderer;
import model.Format;
import model.MediaMetadata;
import model.MetadataBuilder;
import model.ProgramSlot;
import model.TimeShiftTrack;
import playback.MediaPeriodId;
import playback.PlaybackController;
import player.ConcatTimeline;
import player.ExoPlaybackException;
import player.MediaSourceHolder;
import player.PeriodPosition;
import player.PlaybackUpdate;
import player.Player;
import player.PlayerHolder;
import player.PlayerImpl;
import player.PlayerMessage;
import player.MessageSink;
import refs.RefCounter;
import source.LoadRequest;
import source.SourceHolder;
import source.SourceLoader;
import sync.CountdownTask;
import timeline.Period;
import timeline.Timeline;
import v0.DataSpec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media engine's fragments (renderer, codec handler, runnables, data spec) on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MediaEngineFragmentsTest {
    private static final String MIME = "application/x-title";
    /**
     * Equals Long.MIN_VALUE + 1; used below as the duration of a source that reports no known
     * duration.
     */
    private static final long UNSET = -9223372036854775807L;

    /** A metadata sample whose bytes are a title. */
    private static TimeShiftTrack decodeTitle(DecoderInputBuffer buffer) {
        // Reads every remaining byte of the sample as a UTF-8 title, consuming the buffer.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        String title = new String(bytes, StandardCharsets.UTF_8);
        ProgramSlot slot = new ProgramSlot() {
            @Override
            public void populateMediaMetadata(MetadataBuilder builder) {
                builder.setTitle(title);
            }
        };
        // The slot sets the title when media metadata is built, and the track keeps the sample's
        // time so the renderer can hold it until that position.
        return new TimeShiftTrack(buffer.timeUs, slot);
    }

    @Test
    public void rendererDeliversMetadataWhenPlaybackReachesItsTime() {
        // Registered in the static Defaults instance, so the decoder stays in place for any later
        // test that uses the same MIME type.
        Defaults.defaultInstance.decoders.put(MIME, MediaEngineFragmentsTest::decodeTitle);
        Format format = new Format(MIME);
        ArrayDeque<Integer> script = new ArrayDeque<>(Arrays.asList(-5, -4, -4));
        PlayerImpl player = new PlayerImpl();
        List<Object> events = new ArrayList<>();
        player.listeners.add(new Player.Listener() {
            @Override public void onMediaMetadataChanged(MediaMetadata m) { events.add(m.title); }
            @Override public void onMetadata(Object metadata) { events.add(metadata); }
        });
        MetadataRenderer renderer = new MetadataRenderer(new PlayerHolder(player), null);
        // 4 for the registered MIME type and 0 for one with no decoder.
        assertEquals(4, renderer.supportsFormat(format));
        assertEquals(0, renderer.supportsFormat(new Format("text/other")));

        // Each read polls the script: the first result fills the format holder, the middle one
        // carries the "News" bytes at 1000 µs, the last one, polled when the queue becomes empty,
        // only sets flag 4, and every read after that returns -3.
        renderer.replaceStream(new Format[] {format}, (FormatHolder holder, DecoderInputBuffer buffer, int flags) -> {
            Integer next = script.poll();
            if (next == null) {
                return -3;
            }
            if (next == -5) {
                holder.format = format;
            } else if (script.isEmpty()) {
                buffer.addFlag(4);
            } else {
                byte[] bytes = "News".getBytes(StandardCharsets.UTF_8);
                buffer.reserve(bytes.length);
                buffer.data.put(bytes);
                buffer.timeUs = 1000;
            }
            return next;
        }, 0, 0);
        // At 500 µs the sample timed at 1000 µs is held back, so no event reaches the listener and
        // the renderer has not ended.
        renderer.render(500, 0);
        renderer.render(500, 0);
        assertTrue(events.isEmpty());
        assertFalse(renderer.isEnded());

        // At 1000 µs the held sample goes out as a media-metadata title change followed by the raw
        // metadata, and the renderer then reports ended.
        renderer.render(1000, 0);
        assertEquals(2, events.size());
        assertEquals("News", events.get(0).toString());
        assertEquals(1000, ((TimeShiftTrack) events.get(1)).timeUs);
        assertTrue(renderer.isEnded());

        // The same metadata again leaves the media metadata as it is: only event 28 goes out.
        renderer.updateMetadata((TimeShiftTrack) events.get(1));
        assertEquals(3, events.size());
        assertTrue(events.get(2) instanceof TimeShiftTrack);
    }

    @Test
    public void rendererTimesNeedAStreamOffset() {
        MetadataRenderer renderer = new MetadataRenderer(new PlayerHolder(new PlayerImpl()), null);
        // toRelativeTime throws until onStreamChanged has set a stream offset.
        assertThrows(IllegalArgumentException.class, () -> renderer.toRelativeTime(5));
        renderer.onStreamChanged(new Format[] {new Format(MIME)}, 0, 1_000_000);
        // Relative time is the absolute time minus the offset: 1,250,000 - 1,000,000 = 250,000.
        assertEquals(250_000, renderer.toRelativeTime(1_250_000));
    }

    @Test
    public void codecHandlerKeepsTheFirstErrorAndRecyclesBuffers() {
        AsyncCodec codec = new AsyncCodec(null);
        MessageHandler handler = new MessageHandler(codec, Looper.getMainLooper());
        CodecBuffer buffer = new CodecBuffer();
        buffer.index = 7;
        // Handling the buffer message fails with a NullPointerException that is stored in
        // pendingError rather than thrown, and the buffer is still returned to the pool with its
        // index reset to 0.
        handler.handleMessage(Message.obtain(handler, 1, buffer));
        RuntimeException first = codec.pendingError.get();
        assertTrue(first instanceof NullPointerException);
        assertTrue(AsyncCodec.bufferPool.contains(buffer));
        assertEquals(0, buffer.index);

        // An unknown what with an error already pending leaves the first error in place.
        handler.handleMessage(Message.obtain(handler, 99));
        assertSame(first, codec.pendingError.get());
        AsyncCodec fresh = new AsyncCodec(null);
        // On a codec with no pending error, an unknown what is recorded as an error whose message
        // is the what value.
        new MessageHandler(fresh, Looper.getMainLooper()).handleMessage(Message.obtain(handler, 99));
        assertEquals("99", fresh.pendingError.get().getMessage());

        handler.handleMessage(Message.obtain(handler, 3));
        // Message 3 opens the callback's condition, so block returns true within 1 ms.
        assertTrue(codec.callback.condition.block(1));
    }

    /** Player whose playback-info updates are recorded. */
    private static final class RecordingPlayer extends Player {
        final List<Object> updates = new ArrayList<>();

        @Override
        public void updatePlaybackInfo(PeriodPosition info, int timelineReason, boolean discontinuity,
                int discontinuityReason, long discontinuityPositionUs, int transitionReason) {
            super.updatePlaybackInfo(info, timelineReason, discontinuity, discontinuityReason,
                    discontinuityPositionUs, transitionReason);
            // Records discontinuity, reason and position of every update the player actually
            // applies, after the base class has applied it.
            updates.add(Arrays.asList(discontinuity, discontinuityReason, discontinuityPositionUs));
        }
    }

    @Test
    public void playbackInfoUpdatesOnceAllPendingOperationsAreAcknowledged() {
        RecordingPlayer player = new RecordingPlayer();
        player.playbackInfo = new PeriodPosition(new Timeline(new Period("a", 5_000_000)), new MediaPeriodId("a"), 0);
        player.mediaSourceHolders.add(new MediaSourceHolder());
        // pendingOps starts at 2 and each update below passes 1, so only the second update reaches
        // zero and is applied.
        player.pendingOps = 2;
        Timeline child = new Timeline(new Period("b", 1_000_000));
        PeriodPosition next = new PeriodPosition(new ConcatTimeline(child), new MediaPeriodId("b"), 2_000_000);

        new DispatchRunnable(player, 3, new PlaybackUpdate(1, true, 3, next)).run();
        assertTrue(player.updates.isEmpty());
        // This update has no discontinuity of its own, yet the applied update carries the one from
        // the first, with its reason 3.
        new DispatchRunnable(player, 3, new PlaybackUpdate(1, false, 0, next)).run();

        assertEquals(Arrays.asList(Arrays.asList(true, 3, 3_000_000L)), player.updates);
        assertSame(next, player.playbackInfo);
        // Applying the update hands the concatenated timeline's child to the matching holder and
        // clears pendingFlag.
        assertSame(child, player.mediaSourceHolders.get(0).timeline);
        assertFalse(player.pendingFlag);

        // A timeline whose children do not match the holders fails before any holder changes.
        player.mediaSourceHolders.add(new MediaSourceHolder());
        assertThrows(IllegalStateException.class,
                () -> new DispatchRunnable(player, 3, new PlaybackUpdate(0, false, 0, next)).run());
    }

    @Test
    public void playerMessageIsMarkedProcessedEvenWhenItsTargetFails() {
        List<Object> received = new ArrayList<>();
        PlayerMessage ok = new PlayerMessage((type, payload) -> received.add(type + ":" + payload), 5, "x");
        // Selector 4 delivers the message's type and payload to its target and marks it both
        // processed and delivered.
        new DispatchRunnable(new MessageSink(), 4, ok).run();
        assertEquals(Arrays.asList("5:x"), received);
        assertTrue(ok.processed && ok.delivered);

        PlayerMessage failing = new PlayerMessage((type, payload) -> {
            throw new ExoPlaybackException("bad");
        }, 1, null);
        // The target's ExoPlaybackException comes out wrapped in a RuntimeException, and processed
        // is still set.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new DispatchRunnable(new MessageSink(), 4, failing).run());
        assertTrue(e.getCause() instanceof ExoPlaybackException);
        assertTrue(failing.processed);
    }

    @Test
    public void playlistRefreshAndDeferredLoadReachTheCacheEntry() {
        Uri uri = Uri.parse("http://media.test/list.m3u8");
        CacheManager manager = new CacheManager();
        CacheEntry entry = new CacheEntry(uri);
        manager.entries.put(uri, entry);
        // Selector 7 passes the request down through loader, container and holder to the manager's
        // entry for that URI.
        new DispatchRunnable(new SourceLoader(new Container(new SourceHolder(manager))), 7, new LoadRequest(uri)).run();
        assertEquals(uri, entry.loadedUri);

        Uri other = Uri.parse("http://media.test/other.m3u8");
        entry.pending = true;
        // Selector 8 on an entry clears pending and loads the given URI.
        new DispatchRunnable(entry, 8, other).run();
        assertFalse(entry.pending);
        assertEquals(other, entry.loadedUri);
    }

    private static MediaInfo info(long durationUs, boolean seekable) {
        return new MediaInfo() {
            @Override public long getDurationUs() { return durationUs; }
            @Override public boolean isSeekable() { return seekable; }
        };
    }

    @Test
    public void seekMapArrivalFinishesPreparationOrTellsTheListener() {
        PlaybackController live = new PlaybackController();
        // An unknown duration with no seeking marks the source live, moves playbackState to 7 and
        // finishes preparation.
        new DispatchRunnable(live, 9, info(UNSET, false)).run();
        assertTrue(live.isLive);
        assertEquals(7, live.playbackState);
        assertTrue(live.prepared);

        PlaybackController started = new PlaybackController();
        started.started = true;
        started.pendingError = new Exception();
        List<Object> told = new ArrayList<>();
        started.listener = (durationUs, seekable, isLive) -> told.addAll(Arrays.asList(durationUs, seekable, isLive));
        // Once started with an error pending, the arrival installs a placeholder timeline, sets
        // state 1 and tells the listener duration, seekability and live flag instead of finishing
        // preparation.
        new DispatchRunnable(started, 9, info(9_000_000, true)).run();
        assertTrue(started.playbackTimeline instanceof PlaceholderTimeline);
        assertEquals(1, started.playbackState);
        assertEquals(Arrays.asList(9_000_000L, true, false), told);
        assertFalse(started.prepared);
    }

    @Test
    public void countdownCompletesAtZeroAndFailsBelow() {
        CountdownTask countdown = new CountdownTask(2);
        new TargetRunnable(8, countdown).run();
        assertFalse(countdown.completed);
        // The second run brings the count from 2 to 0 and completes; a third run would go below
        // zero and records an IllegalStateException instead.
        new TargetRunnable(8, countdown).run();
        assertTrue(countdown.completed);
        new TargetRunnable(8, countdown).run();
        assertTrue(countdown.failure instanceof IllegalStateException);

        CountdownTask cancelled = new CountdownTask(1);
        cancelled.cancelled = true;
        // A cancelled countdown ignores the run, leaving remaining at 1.
        new TargetRunnable(8, cancelled).run();
        assertEquals(1, cancelled.remaining);
        assertFalse(cancelled.completed);
    }

    @Test
    public void refCounterReleasesAtZeroAndRejectsAnExtraRelease() {
        int[] releases = {0};
        RefCounter counter = new RefCounter(2, () -> releases[0]++);
        new TargetRunnable(9, counter).run();
        assertEquals(0, releases[0]);
        // Releases once, when the count reaches zero; a further release throws with the count it
        // would reach, -1.
        new TargetRunnable(9, counter).run();
        assertEquals(1, releases[0]);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new TargetRunnable(9, counter).run());
        assertEquals("-1", e.getMessage());
    }

    @Test
    public void dataSpecResolvesTheRangeAgainstTheBaseUrls() {
        RangedUri range = new RangedUri("../seg/init.mp4", 100, 200);
        Representation noKey = new Representation(Arrays.asList(new d1.BaseUrl("http://cdn.test/dash/")), null);
        DataSpec spec = ApkInstaller.buildSpec(noKey, "http://media.test/v/1/manifest.mpd", range, 2);
        // The relative range URI resolves against the manifest's directory /v/1/, where ".." leads
        // to /v/.
        assertEquals("http://media.test/v/seg/init.mp4", spec.uri.toString());
        assertEquals(100, spec.position);
        assertEquals(200, spec.length);
        // With no cache key on the representation, the key is the range resolved against its first
        // base URL, giving cdn.test/seg after "..".
        assertEquals("http://cdn.test/seg/init.mp4", spec.key);
        assertEquals(2, spec.flags);

        Representation keyed = new Representation(Arrays.asList(new d1.BaseUrl("http://cdn.test/")), "rep-1");
        // A representation with its own cache key uses that key as is.
        assertEquals("rep-1", ApkInstaller.buildSpec(keyed, "http://media.test/", range, 0).key);
    }
}
