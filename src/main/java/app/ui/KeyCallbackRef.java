package app.ui;

import android.view.KeyEvent;

import epg.EpgListener;

/**
 * Pairs a key callback with an index for use as an EPG listener.
 */
public final class KeyCallbackRef implements EpgListener {
    public final KeyEvent.Callback callback;
    public final int index;

    public KeyCallbackRef(KeyEvent.Callback callback, int index) {
        this.index = index;
        this.callback = callback;
    }
}
