// Stand-in for the media engine library: listener set that queues events and delivers them on flush.
package util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerSet {
    /** One event, handed to each listener in turn. */
    public interface Event {
        void invoke(Object listener);
    }

    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();

    public void add(Object listener) {
        listeners.add(listener);
    }

    /** Queues the event for every listener present now; nothing is delivered until flushEvents. */
    public void queueEvent(int eventFlag, Event event) {
        ArrayList<Object> targets = new ArrayList<>(listeners);
        queued.add(() -> {
            for (Object listener : targets) {
                event.invoke(listener);
            }
        });
    }

    /** Delivers the queued events in order; events queued while flushing go out in the same flush. */
    public void flushEvents() {
        Runnable next;
        while ((next = queued.poll()) != null) {
            next.run();
        }
    }
}
