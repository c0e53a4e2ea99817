/*
 * Keeps one MainActivity reference in a final field set at construction.
 */
package app.ui;

import com.melvedor.player.ui.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
