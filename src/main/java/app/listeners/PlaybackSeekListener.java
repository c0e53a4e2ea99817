/*
 * Holds the owning view; the kind argument is accepted and dropped.
 */
package app.listeners;

import app.ui.ChannelInfoView;
import app.ui.ScrubListener;
import app.ui.SeekCompleteHandler;

/**
 * The time bar's scrub listener; controller is the ChannelInfoView that owns the bar. When a drag
 * ends the panel takes positions again, its auto-hide restarts and the activity seeks there.
 */
public final class PlaybackSeekListener implements ScrubListener {
    public final Object controller;

    public PlaybackSeekListener(int kind, Object controller) {
        this.controller = controller;
    }

    @Override
    public void onScrubEnded(long positionMs) {
        ChannelInfoView view = (ChannelInfoView) controller;
        view.positionLocked = false;
        // Removing before posting leaves a single pending updateTask, so repeated scrubs do not
        // stack hides.
        view.removeCallbacks(view.updateTask);
        view.postDelayed(view.updateTask, com.melvedor.player.ui.MainActivity.INFO_HIDE_MS);
        // Only a SeekCompleteHandler listener triggers the seek; any other listener, or none,
        // leaves playback where it was.
        if (view.seekListener instanceof SeekCompleteHandler) {
            ((SeekCompleteHandler) view.seekListener).activity.seekTo(positionMs);
        }
    }
}
