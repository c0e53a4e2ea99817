/*
 * Click listener whose two callback references are cast according to the mode. In mode 0 they are
 * an activity and a dialog: the dialog is closed and the activity finished. Otherwise they are a
 * settings panel and a text field, and the panel moves input focus to that field.
 */
package app.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.melvedor.player.ui.MainActivity;

public final class DialogActionListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback first;
    public final KeyEvent.Callback second;

    public DialogActionListener(KeyEvent.Callback first, KeyEvent.Callback second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v) {
        // The casts only hold if the constructor got the pairing that matches the mode. A mismatch
        // throws ClassCastException on click.
        if (mode == 0) {
            MainActivity activity = (MainActivity) first;
            Dialog dialog = (Dialog) second;
            dialog.dismiss();
            activity.finish();
        } else {
            ((SettingsPanel) first).focusTextInput((EditText) second);
        }
    }
}
