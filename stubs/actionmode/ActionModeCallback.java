// Stand-in for appcompat's action-mode callback: finishes an action mode.
package actionmode;

public interface ActionModeCallback {
    void finish(Object mode);
}
