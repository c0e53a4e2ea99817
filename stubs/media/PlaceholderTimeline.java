// Stand-in for the media engine library: placeholder info with a fixed duration and no seeking.
package media;

public class PlaceholderTimeline implements MediaInfo {
    public final long durationUs;

    public PlaceholderTimeline(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }
}
