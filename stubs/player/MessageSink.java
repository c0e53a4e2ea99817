// Stand-in for the media engine library: sink that delivers player messages on their own thread.
package player;

public class MessageSink {
    /** Type of the message being delivered; only read by the delivering runnable. */
    public static int messageType;
}
