package app.ui;

import com.melvedor.player.ui.MainActivity;

/**
 * The player's state listener: hands every play state to the activity, which keeps the loading
 * spinner and the reconnect back-off in step with it.
 */
public final class ActivityRef implements xyz.doikki.videoplayer.player.OnStateChangeListener {
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayStateChanged(int playState) {
        activity.onPlayStateChanged(playState);
    }
}
