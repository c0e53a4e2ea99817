// Stand-in for the media engine library: sink that delivers player messages on their own thread.
package player;

public class MessageSink {
}
