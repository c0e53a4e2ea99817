package app.ui;

import com.melvedor.player.ui.MainActivity;

/**
 * Keeps a fixed reference to the activity for use through the implemented interface.
 */
public final class ActivityRef implements xyz.doikki.videoplayer.player.h_2 {
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }
}
