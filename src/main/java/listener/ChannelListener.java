/*
 * A single callback taking only the channel, with no position or group.
 */
package listener;

import com.melvedor.player.model.Channel;

/** Told the navigator's selected channel (null when none) after each selection change, on the main thread. */
public interface ChannelListener {
    void deliver(Channel selected);
}
