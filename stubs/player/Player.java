// Stand-in for the media engine library: player state the engine's runnables update.
package player;

import java.util.ArrayList;
import java.util.List;

import model.MediaMetadata;
import timeline.Period;
import util.ListenerSet;

public class Player {
    /** What the player's listeners may be told. */
    public interface Listener {
        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        default void onMetadata(Object metadata) {
        }
    }

    public final ListenerSet listeners = new ListenerSet();
    public final List<MediaSourceHolder> mediaSourceHolders = new ArrayList<>();
    public final Period period = new Period(null, 0L);
    public Object analyticsCollector;
    public PeriodPosition playbackInfo;
    public int pendingOps;
    public int pendingPosition;
    public boolean pendingFlag;
    public int pendingWindowIndex = -1;
    public long pendingPositionUs;

    /** Makes the given playback info current. */
    public void updatePlaybackInfo(PeriodPosition info, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityPositionUs, int mediaItemTransitionReason) {
        // The reason and discontinuity arguments are ignored and no listener is told; ExoPlayer's
        // updatePlaybackInfo sends the matching listener events.
        playbackInfo = info;
    }
}
