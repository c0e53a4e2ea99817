package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

    /**
     * Key handler for a settings input: mode 0 submits, and any other mode handles leaving the
     * field.
     */
    public final class KeyClickListener implements View.OnKeyListener {
    public final SettingsPanel owner;
    public final int mode;
    public  final EditText editText;
        public KeyClickListener(SettingsPanel owner, EditText settingsRemoteInput, int index) {
            this.owner = owner;
            this.editText = settingsRemoteInput;
            this.mode=index;
        }

        @Override // android.view.View.OnKeyListener
        public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            return handleKey(keyCode, keyEvent);

        }

        private boolean handleKey(int keyCode, KeyEvent keyEvent) {
            EditText input = this.editText;
            SettingsPanel panel =this.owner;
            int focusNav;
            switch (this.mode) {
                case 0:
                    // Acts only on key up of D-pad centre, Enter or numpad Enter.
                    if(keyEvent.getAction() == KeyEvent.ACTION_UP && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        panel.focusTextInput(input);
                        return true;
                    }
                    return false;
                default:
                    // For Back (4), the down is consumed so the press isn't handled elsewhere, and
                    // the up exits with 0.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        }
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            panel.unfocusTextInput(input, 0);
                            return true;
                        }
                        return false;
                    }
                    // On key up, D-pad up (19) or down (20) leaves the field, passing
                    // View.FOCUS_UP (33) or View.FOCUS_DOWN (130) to match.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                        EditText settingsRemoteInput = input;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            focusNav = View.FOCUS_DOWN;
                        } else {
                            focusNav = View.FOCUS_UP;
                        }
                        panel.unfocusTextInput(settingsRemoteInput, focusNav);
                        return true;
                    }
                    return false;
            }


        }
    }
