// Stand-in for the media engine library: playback info (timeline, period and positions).
package player;

import playback.MediaPeriodId;
import timeline.Timeline;

public class PeriodPosition {
    public final Timeline timeline;
    public final MediaPeriodId periodId;
    public final long startPositionUs;
    public long positionUs;

    public PeriodPosition(Timeline timeline, MediaPeriodId periodId, long startPositionUs) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.startPositionUs = startPositionUs;
        this.positionUs = startPositionUs;
    }
}
