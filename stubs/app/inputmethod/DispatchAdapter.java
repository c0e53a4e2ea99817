// Stand-in for the media engine library: player listener events (3 media metadata changed, 4 and 7 metadata).
package app.inputmethod;

import player.Player;
import player.PlayerHolder;
import util.ListenerSet;

public final class DispatchAdapter implements ListenerSet.Event {
    public final int kind;
    public final Object value;

    public DispatchAdapter(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void invoke(Object listener) {
        Player.Listener target = (Player.Listener) listener;
        if (kind == 3) {
            target.onMediaMetadataChanged(((PlayerHolder) value).player.mediaMetadata);
        } else {
            target.onMetadata(value);
        }
    }
}
