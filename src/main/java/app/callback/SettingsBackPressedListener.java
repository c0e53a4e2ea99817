/*
 * Keeps only the panel and field it was built with; the kind argument is accepted but not stored,
 * so every kind behaves alike.
 */
package app.callback;

import android.widget.EditText;

import app.ui.SettingsPanel;

/**
 * Set on a SettingsEditText: Back released in the field ends editing through the panel.
 */
public final class SettingsBackPressedListener {
    public final SettingsPanel panel;
    public final EditText field;

    public SettingsBackPressedListener(SettingsPanel panel, int kind, EditText field) {
        this.panel = panel;
        this.field = field;
    }
}
