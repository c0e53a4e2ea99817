// Stand-in for the media engine library: state event for the state listeners.
package state;

import util.ListenerSet;

public class StateChange implements ListenerSet.Event {
    public final StateSnapshot snapshot;
    public final int kind;

    public StateChange(StateSnapshot snapshot, int kind) {
        this.snapshot = snapshot;
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
        ((StateListener) listener).onStateChanged(snapshot, kind);
    }
}
