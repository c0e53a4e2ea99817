// Stand-in for the media engine library: a message for a target, with a processed state others wait on.
package player;

public class PlayerMessage {
    /** Receives the message. */
    public interface Target {
        void handleMessage(int messageType, Object payload) throws ExoPlaybackException;
    }

    public final Target target;
    public final int type;
    public final Object payload;
    public boolean delivered;
    public boolean processed;

    public PlayerMessage(Target target, int type, Object payload) {
        this.target = target;
        this.type = type;
        this.payload = payload;
    }

    public synchronized void markProcessed(boolean isDelivered) {
        delivered |= isDelivered;
        processed = true;
        notifyAll();
    }
}
