// Stand-in for the media engine library: sends state events to its listeners, then tells its observer.
package state;

import android.os.SystemClock;

import util.ListenerSet;

public class StateHolder {
    /** Told after the final state event has gone out. */
    public interface Observer {
        void notifyChanged();
    }

    public final ListenerSet listeners = new ListenerSet();
    public final Observer observer;

    public StateHolder(Observer observer) {
        this.observer = observer;
    }

    public StateSnapshot current() {
        return new StateSnapshot(SystemClock.elapsedRealtime());
    }

    public void apply(StateSnapshot snapshot, int eventFlag, StateChange change) {
        listeners.queueEvent(eventFlag, change);
        listeners.flushEvents();
    }
}
