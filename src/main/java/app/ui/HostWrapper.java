package app.ui;

import app.screen.CloseableScreen;

/**
 * Holds a ChannelInfoView as a CloseableScreen; adds no members of its own.
 */
public final class HostWrapper implements CloseableScreen {

    public final ChannelInfoView delegate;

    public HostWrapper(ChannelInfoView delegate) {
        this.delegate = delegate;
    }
}
