// Stand-in for appcompat's WindowDecorActionBar: the action-bar state that the hide animation ends.
package app.dispatch;

import android.view.View;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarOverlayLayout;

import actionmode.ActionModeCallback;

public class ActionModeHost {
    public Object animator;
    public ActionBarContainer actionBarContainer;
    public boolean overlayMode;
    public View bottomView;
    public ActionModeCallback callback;
    public Object actionMode;
    public ActionBarOverlayLayout overlayLayout;
}
