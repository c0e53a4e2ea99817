/*
 * Click listener whose mode decides how the target is cast and what happens. Mode 0 dismisses a
 * dialog. Mode 1 runs the activity's action once. Any other mode leaves catch-up playback through
 * the info view's seek listener and returns to live.
 */
package app.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.melvedor.player.R;
import com.melvedor.player.ui.MainActivity;

public final class GenericClickListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public GenericClickListener(KeyEvent.Callback target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        if (mode == 0) {
            ((Dialog) target).dismiss();
        } else if (mode == 1) {
            MainActivity a = (MainActivity) target;
            // The flag makes repeated clicks run the action only once. It is never reset here.
            if (!a.actionTriggered) {
                a.actionTriggered = true;
                a.runAction();
            }
        } else {
            OnSeekListener catchupListener = ((ChannelInfoView) target).seekListener;
            // With no seek listener attached, the click does nothing. Otherwise the listener is
            // assumed to be a SeekCompleteHandler.
            if (catchupListener != null) {
                ((SeekCompleteHandler) catchupListener).activity.backToLive(R.string.catchup_exited);
            }
        }
    }
}
