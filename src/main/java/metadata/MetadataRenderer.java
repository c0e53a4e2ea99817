/*
 * Reads metadata samples from the renderer's source, decodes them with a decoder made per stream
 * by the shared factory, and flattens wrapped entries into one TimeShiftTrack. At most one decoded
 * track waits in pendingMetadata. Render delivers it once the playback position reaches its time,
 * by posting to the output looper's handler or by calling updateMetadata directly. Times are kept
 * relative to outputStreamOffsetUs, which onStreamChanged sets and onDisabled clears.
 */
package metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.SharedDefaults;

import codec.MetadataDecoder;
import common.Assertions;
import common.FormatHolder;
import app.inputmethod.DispatchAdapter;
import media.DecoderInputBuffer;
import model.Format;
import model.MediaMetadata;
import model.MetadataBuilder;
import model.ProgramSlot;
import model.TimeShiftTrack;
import player.BaseRenderer;
import player.PlayerHolder;
import player.PlayerImpl;
import result.ResultCodes;
import util.ListenerSet;

import java.util.ArrayList;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    /**
     * Null when no output looper is given; invokeRenderer then updates the player on the calling
     * thread.
     */
    public final Handler handler;
    public final PlayerHolder output;
    public final Defaults decoderFactory;
    public final DecoderInputBuffer buffer;

    public MetadataDecoder decoder;
    public boolean inputStreamEnded;
    public boolean outputStreamEnded;
    public long outputStreamOffsetUs;
    /**
     * While this is set, render reads no further input, so decoded tracks are delivered in order,
     * one at a time.
     */
    public TimeShiftTrack pendingMetadata;
    public long subsampleOffsetUs;

    public MetadataRenderer(PlayerHolder output, Looper outputLooper) {
        super(5);
        this.output = output;
        this.handler =
            outputLooper == null ? null : new Handler(outputLooper, /* callback= */ this);
        this.decoderFactory = Defaults.defaultInstance;
        buffer = new DecoderInputBuffer(1);
        // -9223372036854775807L marks an unset time.
        outputStreamOffsetUs = -9223372036854775807L;
    }

    @Override
    public final int supportsFormat(Format format) {
        if (((SharedDefaults) decoderFactory).supportsFormat(format)) {
            // For supported formats the first field is 4 when cryptoType is 0 and 2 otherwise;
            // unsupported formats give all zeros.
            return ResultCodes.create(format.cryptoType == 0 ? 4 : 2, 0, 0, 0);
        } else {
            return ResultCodes.create(0, 0, 0, 0);
        }
    }

    @Override
    public final String getName() {
        return "MetadataRenderer";
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (message.what != 1) {
            throw new IllegalStateException();
        }
        updateMetadata((TimeShiftTrack) message.obj);
        return true;
    }

    @Override
    public final boolean isEnded() {
        return outputStreamEnded;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void onDisabled() {
        pendingMetadata = null;
        decoder = null;
        // With the offset unset, toRelativeTime fails its checks until onStreamChanged stores a
        // new one.
        outputStreamOffsetUs = -9223372036854775807L;
    }

    @Override
    public final void onPositionReset(long positionUs, boolean joining) {
        // Clears pending data and the end flags so reading restarts; the decoder and the offset
        // are kept.
        pendingMetadata = null;
        inputStreamEnded = false;
        outputStreamEnded = false;
    }

    @Override
    public final void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
        decoder = ((SharedDefaults) decoderFactory).createDecoder(formats[0]);
        TimeShiftTrack metadata = pendingMetadata;
        if (metadata != null) {
            // Re-bases a pending track so it fires at the same absolute time. With old offset
            // 1,000,000 and timeUs 500,000 the absolute time is 1,500,000, which becomes 300,000
            // under a new offset of 1,200,000.
            long presentationTimeUs = outputStreamOffsetUs + metadata.timeUs - offsetUs;
            if (metadata.timeUs != presentationTimeUs) {
                metadata = new TimeShiftTrack(presentationTimeUs, metadata.entries);
            }
            pendingMetadata = metadata;
        }
        outputStreamOffsetUs = offsetUs;
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) {
        boolean readingPending = true;
        // The loop repeats only after a delivery, so every track already due is delivered in one
        // call. It stops once the pending track lies ahead or nothing new was decoded.
        while (readingPending) {
            if (!inputStreamEnded && pendingMetadata == null) {
                buffer.clear();
                FormatHolder formatHolder = this.formatHolder;
                formatHolder.clear();
                int result = readSource(formatHolder, buffer, 0);
                // Result -4 fills the buffer, which either carries flag 4 and ends input or holds
                // a sample; result -5 fills the format holder, whose subsample offset is kept.
                if (result == -4) {
                    if (buffer.hasFlag(4)) {
                        inputStreamEnded = true;
                    } else if (buffer.timeUs >= lastResetPositionUs) {
                        buffer.subsampleOffsetUs = subsampleOffsetUs;
                        buffer.flip();
                        MetadataDecoder metadataDecoder = decoder;
                        TimeShiftTrack metadata = metadataDecoder.decode(buffer);
                        if (metadata != null) {
                            ArrayList<ProgramSlot> entries = new ArrayList<>(metadata.entries.length);
                            decodeWrappedMetadata(metadata, entries);
                            // When flattening leaves no entries, nothing is queued and the loop
                            // ends for this call.
                            if (!entries.isEmpty()) {
                                pendingMetadata =
                                    new TimeShiftTrack(
                                        toRelativeTime(buffer.timeUs), entries.toArray(new ProgramSlot[0]));
                            }
                        }
                    }
                } else if (result == -5) {
                    Format format = formatHolder.format;
                    subsampleOffsetUs = format.subsampleOffsetUs;
                }
            }
            // Both sides are relative to outputStreamOffsetUs, so a track is due once the position
            // reaches its time.
            readingPending =
                pendingMetadata != null && pendingMetadata.timeUs <= toRelativeTime(positionUs);
            if (readingPending) {
                invokeRenderer(pendingMetadata);
                pendingMetadata = null;
            }
            // Output ends only when input has ended and no track is left waiting.
            if (inputStreamEnded && pendingMetadata == null) {
                outputStreamEnded = true;
            }
        }
    }

    /**
     * Flattens entries depth-first into decoded. An entry with no wrapped format, or one the
     * factory does not support, is kept as it is. Any other entry has its bytes decoded by a fresh
     * decoder and the results handled the same way, so a payload that decodes to null adds
     * nothing.
     */
    public final void decodeWrappedMetadata(TimeShiftTrack metadata, ArrayList<ProgramSlot> decoded) {
        for (int i = 0; i < metadata.entries.length; i++) {
            ProgramSlot entry = metadata.entries[i];
            Format wrappedMetadataFormat = entry.getWrappedMetadataFormat();
            if (wrappedMetadataFormat == null || !((SharedDefaults) decoderFactory).supportsFormat(wrappedMetadataFormat)) {
                decoded.add(entry);
            } else {
                MetadataDecoder wrappedMetadataDecoder =
                    ((SharedDefaults) decoderFactory).createDecoder(wrappedMetadataFormat);
                byte[] wrappedMetadataBytes = entry.getWrappedMetadataBytes();
                buffer.clear();
                buffer.reserve(wrappedMetadataBytes.length);
                buffer.data.put(wrappedMetadataBytes);
                buffer.flip();
                TimeShiftTrack inPlaceMetadata = wrappedMetadataDecoder.decode(buffer);
                if (inPlaceMetadata != null) {
                    decodeWrappedMetadata(inPlaceMetadata, decoded);
                }
            }
        }
    }

    public final long toRelativeTime(long presentationTimeUs) {
        Assertions.checkArgument(presentationTimeUs != -9223372036854775807L);
        Assertions.checkArgument(outputStreamOffsetUs != -9223372036854775807L);
        return presentationTimeUs - outputStreamOffsetUs;
    }

    public final void updateMetadata(TimeShiftTrack metadata) {
        PlayerHolder holder = output;
        PlayerImpl player = holder.player;
        MetadataBuilder builder = player.streamMetadata.buildUpon();
        for (int i = 0; i < metadata.entries.length; i++) {
            metadata.entries[i].populateMediaMetadata(builder);
        }
        player.streamMetadata = new MediaMetadata(builder);
        MediaMetadata mediaMetadata = player.buildMediaMetadata();
        // Event 14 is queued only when the rebuilt media metadata differs from the player's
        // current one. Event 28, carrying the raw track, is queued every time, and both are
        // flushed together.
        boolean unchanged = mediaMetadata.equals(player.mediaMetadata);
        ListenerSet listeners = player.listeners;
        if (!unchanged) {
            player.mediaMetadata = mediaMetadata;
            listeners.queueEvent(14, new DispatchAdapter(3, holder));
        }
        listeners.queueEvent(28, new DispatchAdapter(4, metadata));
        listeners.flushEvents();
    }

    private void invokeRenderer(TimeShiftTrack metadata) {
        if (handler != null) {
            handler.obtainMessage(1, metadata).sendToTarget();
        } else {
            updateMetadata(metadata);
        }
    }
}
