// Stand-in for appcompat's AppCompatDialog: a component dialog with a window-feature delegate.
package app.dispatch;

import android.content.Context;

import androidx.activity.ComponentDialog;

public class DialogHost extends ComponentDialog {
    private final Delegate delegate = new Delegate();

    public DialogHost(Context context, int theme) {
        super(context, theme);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /** Closes the dialog. */
    public void close() {
        dismiss();
    }

    /** Applies window features to this dialog. */
    public final class Delegate {
        public boolean requestFeature(int feature) {
            return requestWindowFeature(feature);
        }
    }
}
