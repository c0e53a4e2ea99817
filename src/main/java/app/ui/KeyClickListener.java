/*
 * Routes key events from one settings text field to its SettingsPanel, with the mode given at
 * construction choosing the behaviour. Mode 0 opens the field for typing on a confirm key, while
 * any other mode lets Back or D-pad up and down leave the field. Returning true consumes the
 * event, and false leaves it to the rest of the view system.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class KeyClickListener implements View.OnKeyListener {
    public final SettingsPanel owner;
    public final int mode;
    public final EditText editText;

    public KeyClickListener(SettingsPanel owner, EditText editText, int mode) {
        this.owner = owner;
        this.editText = editText;
        this.mode = mode;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        return handleKey(keyCode, keyEvent);
    }

    private boolean handleKey(int keyCode, KeyEvent keyEvent) {
        EditText input = this.editText;
        SettingsPanel panel = this.owner;
        int focusNav;
        // Only mode 0 is matched, so every other value, including negatives, takes the editing
        // branch.
        switch (this.mode) {
            case 0:
                // Only the release of center, Enter or numpad Enter counts, so key downs return
                // false and reach other handlers.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    panel.focusTextInput(input);
                    return true;
                }
                return false;
            default:
                // For Back, the down is consumed so the press isn't handled elsewhere, and the up
                // exits with 0.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        panel.unfocusTextInput(input, 0);
                        return true;
                    }
                    // Any other Back action is left unhandled.
                    return false;
                }
                // On key up, D-pad up or down leaves the field, passing View.FOCUS_UP or
                // View.FOCUS_DOWN to match.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        focusNav = View.FOCUS_DOWN;
                    } else {
                        focusNav = View.FOCUS_UP;
                    }
                    panel.unfocusTextInput(input, focusNav);
                    return true;
                }
                // Left and right, other keys and all key downs except Back pass through, so the
                // text field still receives typing.
                return false;
        }
    }
}
