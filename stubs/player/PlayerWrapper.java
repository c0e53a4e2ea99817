// Stand-in for the media engine library: host-side wrapper around a player.
package player;

import host.ExoHost;

public class PlayerWrapper implements ExoHost {
    public final Player player;

    public PlayerWrapper(Player player) {
        this.player = player;
    }
}
