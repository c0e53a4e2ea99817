// Stand-in for the media engine library: base of the renderers, reading samples from its stream.
package player;

import common.FormatHolder;
import media.DecoderInputBuffer;
import model.Format;

public abstract class BaseRenderer {
    protected final FormatHolder formatHolder = new FormatHolder();
    protected long lastResetPositionUs;
    public SampleStream stream;

    protected BaseRenderer(int trackType) {
    }

    /** Takes the stream to read from next, and tells the renderer about its formats and offset. */
    public final void replaceStream(Format[] formats, SampleStream stream, long startPositionUs, long offsetUs) {
        this.stream = stream;
        onStreamChanged(formats, startPositionUs, offsetUs);
    }

    /** Passes the read on to the stream; with no stream nothing is read (-3). */
    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
        // Sample times come back without the stream offset added, and a missing stream reads
        // nothing; ExoPlayer adds the offset and requires a stream.
        return stream == null ? -3 : stream.readData(formatHolder, buffer, readFlags);
    }

    public abstract int supportsFormat(Format format);

    public abstract String getName();

    public abstract boolean isEnded();

    public abstract boolean isReady();

    public abstract void render(long positionUs, long elapsedRealtimeUs);

    protected void onDisabled() {
    }

    protected void onPositionReset(long positionUs, boolean joining) {
    }

    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
    }
}
