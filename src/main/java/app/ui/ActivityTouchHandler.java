package app.ui;

/**
 * The guide's programme-click listener; MainActivityCallbacks is the one implementation.
 */
public interface ActivityTouchHandler {
}
