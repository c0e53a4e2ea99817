package app.ui;

import android.view.KeyEvent;

import epg.EpgListener;

/**
 * Pairs a key callback with an index for use as an EPG listener. Index 0 is a ChannelGuideView,
 * whose channel rows and programme column are refreshed on each change. Two refs are equal when
 * they hold the same callback and index, so a view registers once.
 */
public final class KeyCallbackRef implements EpgListener {
    public final KeyEvent.Callback callback;
    public final int index;

    public KeyCallbackRef(KeyEvent.Callback callback, int index) {
        this.index = index;
        this.callback = callback;
    }

    @Override
    public void onEpgChanged() {
        if (index == 0) {
            ChannelGuideView guide = (ChannelGuideView) callback;
            guide.channelAdapter.refresh();
            guide.refreshPrograms();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyCallbackRef && ((KeyCallbackRef) o).callback == callback && ((KeyCallbackRef) o).index == index;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(callback) * 31 + index;
    }
}
