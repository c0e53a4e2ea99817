/*
 * Holds a MainActivity for the object typed as both its key and touch handler.
 */
package app.ui;

import com.melvedor.player.ui.MainActivity;

public final class MainActivityCallbacks implements ActivityKeyHandler, ActivityTouchHandler {

    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }
}
