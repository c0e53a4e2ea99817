package app.ui;

/**
 * The guide's channel-picked listener; MainActivityCallbacks is the one implementation.
 */
public interface ActivityKeyHandler {
}
