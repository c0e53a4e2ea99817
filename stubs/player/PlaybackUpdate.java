// Stand-in for the media engine library: playback-info update sent from the playback thread.
package player;

public class PlaybackUpdate {
    public int opsDelta;
    public boolean positionChanged;
    public int position;
    public Object periodPosition;

    public PlaybackUpdate(int opsDelta, boolean positionChanged, int position, PeriodPosition periodPosition) {
        this.opsDelta = opsDelta;
        this.positionChanged = positionChanged;
        this.position = position;
        this.periodPosition = periodPosition;
    }
}
