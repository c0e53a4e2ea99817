// Stand-in for the media engine library: checked playback error.
package player;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
