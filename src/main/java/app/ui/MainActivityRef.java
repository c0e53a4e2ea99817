package app.ui;

import com.melvedor.player.ui.MainActivity;

/**
 * The settings panel's host: holds the MainActivity and tells it when a setting was saved.
 */
public final class MainActivityRef { public final MainActivity activity; public MainActivityRef(MainActivity activity){this.activity=activity;}

    /** Queues the activity's settings pass (MainActivityRunnable action 3) on its main handler. */
    public void onSettingsChanged() {
        activity.handler.post(new MainActivityRunnable(activity, 3));
    }
}
