/*
 * Handles the end of an action-mode bar animation: a nonzero kind only clears the host's animator
 * and relayouts the bar container, while kind 0 hides the bar, resets its overlay translations,
 * ends the action mode and refreshes window insets.
 */
package app.dispatch;

import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import actionmode.ActionModeCallback;
import compat.ViewCompat;

public final class ActionModeHideTask extends com.bumptech.glide.AnimationEndAdapter {
    public final int kind;
    public final ActionModeHost owner;

    public ActionModeHideTask(ActionModeHost owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onEnd() {
        // Any kind other than 0 takes this short path and leaves the bar's visibility and the
        // action mode untouched.
        if (kind != 0) {
            owner.animator = null;
            owner.actionBarContainer.requestLayout();
            return;
        }
        ActionModeHost host = owner;
        if (host.overlayMode) {
            View v = host.bottomView;
            if (v != null) {
                v.setTranslationY(0.0f);
                host.actionBarContainer.setTranslationY(0.0f);
            }
        }
        host.actionBarContainer.setVisibility(View.GONE);
        host.actionBarContainer.setTransitioning(false);
        host.animator = null;
        ActionModeCallback cb = host.callback;
        // The callback is finished with the current action mode before both references are
        // dropped, so it still receives that mode.
        if (cb != null) {
            cb.finish(host.actionMode);
            host.actionMode = null;
            host.callback = null;
        }
        ActionBarOverlayLayout layout = host.overlayLayout;
        if (layout != null) {
            ViewCompat.refreshInsets(layout);
        }
    }
}
