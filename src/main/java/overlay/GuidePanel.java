/*
 * Declares the one accessor through which a panel exposes its view.
 */
package overlay;

import android.view.View;

/**
 * A panel shown over the player; gives the view that holds it.
 */
public interface GuidePanel {
    View getView();
}
