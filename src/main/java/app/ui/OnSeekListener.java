/*
 * Single no-argument callback: listeners get the notification but no position.
 */
package app.ui;

/**
 * The info panel's listener (its back-to-live button and time bar report through it).
 */
public interface OnSeekListener {
    void onSeekCompleted();
}
