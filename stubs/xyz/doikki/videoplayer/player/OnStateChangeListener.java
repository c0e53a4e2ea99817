// Stand-in for the video player library's OnStateChangeListener: play-state callback (default no-op).
package xyz.doikki.videoplayer.player;

public interface OnStateChangeListener {
    /** Called on the main thread with one of the VideoView.STATE_* values. */
    default void onPlayStateChanged(int playState) {
    }
}
