// Stand-in for the media engine library: holder of the player that renderers report to.
package player;

public class PlayerHolder {
    public final PlayerImpl player;

    public PlayerHolder(PlayerImpl player) {
        this.player = player;
    }
}
