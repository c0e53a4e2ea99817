package com.melvedor.player.ui;

import app.callback.SettingsBackPressedListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.ui.SettingsPanel;

/**
 * EditText that delivers the remote's Back key to the settings panel before an
 * active IME can handle it.
 */
public class SettingsEditText extends EditText {
    public SettingsBackPressedListener backPressedListener;

    public SettingsEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Intercepts Back *before* the IME gets it (a plain {@code onKeyDown} never sees the
     * key while the soft keyboard holds focus). The key is always consumed; on release it
     * is forwarded to the panel.
     */
    @Override
    public final boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the release reaches the panel, so one press ends editing once. With no listener
            // set, the key is still swallowed.
            if (event.getAction() == KeyEvent.ACTION_UP && backPressedListener != null) {
                SettingsBackPressedListener listener = backPressedListener;
                SettingsPanel panel = listener.panel;
                EditText field = listener.field;
                panel.unfocusTextInput(field, 0);
            }
            // Consuming both down and up keeps Back from reaching the IME or the activity while
            // this field has focus.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressed(final SettingsBackPressedListener listener) {
        this.backPressedListener = listener;
    }
}
