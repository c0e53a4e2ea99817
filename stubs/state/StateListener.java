// Stand-in for the media engine library: receiver of state events.
package state;

public interface StateListener {
    void onStateChanged(StateSnapshot snapshot, int kind);
}
