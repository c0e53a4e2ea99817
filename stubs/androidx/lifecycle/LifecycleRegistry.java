// Stand-in for androidx.lifecycle:lifecycle-runtime (an AAR): LifecycleRegistry over the served lifecycle-common types.
package androidx.lifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a lifecycle state and tells each LifecycleEventObserver of every step between the old and
 * the new state. Observers are dropped once the state reaches DESTROYED.
 */
public class LifecycleRegistry extends Lifecycle {
    private final WeakReference<LifecycleOwner> owner;
    private final List<LifecycleEventObserver> observers = new ArrayList<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // Only a LifecycleEventObserver is taken here, and from any thread; the library also
        // adapts other observer kinds and requires the main thread.
        if (!(observer instanceof LifecycleEventObserver) || observers.contains(observer)) {
            return;
        }
        LifecycleEventObserver o = (LifecycleEventObserver) observer;
        observers.add(o);
        // A late observer is brought up to the current state
        State at = State.INITIALIZED;
        while (at.compareTo(state) < 0 && state != State.DESTROYED) {
            Event up = Event.upFrom(at);
            o.onStateChanged(owner.get(), up);
            at = up.getTargetState();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void handleLifecycleEvent(Event event) {
        State target = event.getTargetState();
        while (state != target && state != State.DESTROYED) {
            Event step = state.compareTo(target) < 0 ? Event.upFrom(state) : Event.downFrom(state);
            if (step == null) {
                break;
            }
            state = step.getTargetState();
            for (LifecycleEventObserver o : new ArrayList<>(observers)) {
                // An owner that has been collected is passed as null here; the library throws
                // IllegalStateException instead.
                o.onStateChanged(owner.get(), step);
            }
        }
        if (state == State.DESTROYED) {
            observers.clear();
        }
    }
}
