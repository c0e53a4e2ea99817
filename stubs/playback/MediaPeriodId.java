// Stand-in for the media engine library: identifies a media period, equal by content.
package playback;

import java.util.Objects;

public class MediaPeriodId {
    public final Object periodUid;
    /** Index of the ad group the period plays, or -1 for content. */
    public final int adGroupIndex;

    public MediaPeriodId(Object periodUid) {
        this(periodUid, -1);
    }

    public MediaPeriodId(Object periodUid, int adGroupIndex) {
        this.periodUid = periodUid;
        this.adGroupIndex = adGroupIndex;
    }

    public boolean isAd() {
        return adGroupIndex != -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaPeriodId)) {
            return false;
        }
        MediaPeriodId other = (MediaPeriodId) o;
        // Only the uid and ad group are compared here; ExoPlayer's MediaPeriodId also compares ad
        // index and window sequence number.
        return Objects.equals(periodUid, other.periodUid) && adGroupIndex == other.adGroupIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(periodUid, adGroupIndex);
    }
}
