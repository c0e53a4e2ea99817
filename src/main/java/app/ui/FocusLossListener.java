/*
 * Resets a settings search field once it loses focus: the field is made unfocusable again, and if
 * the owning panel recorded it as its focused input, that record is cleared.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

public final class FocusLossListener implements View.OnFocusChangeListener {
    public final EditText searchField;
    public final SettingsPanel owner;

    public FocusLossListener(SettingsPanel owner, EditText searchField) {
        this.owner = owner;
        this.searchField = searchField;
    }

    @Override
    public final void onFocusChange(View inputView, boolean hasFocus) {
        if (!hasFocus) {
            View field = searchField;
            field.setFocusable(false);
            if (owner.focusedInput == field) {
                owner.focusedInput = null;
            }
        }
    }
}
