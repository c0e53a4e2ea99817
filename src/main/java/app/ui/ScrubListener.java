/*
 * PlaybackSeekListener implements this single method; a lambda could also serve.
 */
package app.ui;

/**
 * Told when a drag on the time bar ends, with the position it ended at.
 */
public interface ScrubListener {
    void onScrubEnded(long positionMs);
}
