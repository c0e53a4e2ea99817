// Stand-in for the media engine library: the time a state event happened.
package state;

public class StateSnapshot {
    public StateSnapshot(long realtimeMs) {
    }
}
