// Stand-in for the media engine library: forwards component events to a receiver.
package events;

public class EventForwarder {
    public final Object receiver;

    public EventForwarder(Object receiver) {
        this.receiver = receiver;
    }
}
