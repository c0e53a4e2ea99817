package app.ui;

import app.screen.CloseableScreen;

/**
 * Holds a PlaybackController as a CloseableScreen; adds no members of its own.
 */
public final class HostWrapper implements CloseableScreen {

    public final PlaybackController delegate;

    public HostWrapper(PlaybackController delegate) {
        this.delegate = delegate;
    }
}
