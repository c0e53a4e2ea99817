// Stand-in for the media engine library: progressive-period state and its idle-expiry holder.
package playback;

import media.MediaInfo;

public class PlaybackController {
    /** Told the duration once preparation has finished. */
    public interface Listener {
        void onDurationKnown(long durationUs, boolean seekable, boolean live);
    }

    /** Holds the current playback state. */
    public static class ValueHolder {
        public Object value;
    }

    public final ValueHolder holder = new ValueHolder();
    public Listener listener;
    public Object pendingError;
    public MediaInfo playbackTimeline;
    public long durationUs = -9223372036854775807L;
    public boolean released;
    public boolean isLive;
    public int playbackState;
    public boolean started;
    public boolean prepared;
    public long idleTime;

    public void finishPreparing() {
        prepared = true;
    }
}
