// Stand-in for the media engine library: playback session state that can expire.
package playback;

public class PlaybackState {
    public boolean expired;
}
