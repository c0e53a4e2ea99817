/*
 * A TextView with a dp helper that rounds value times the display density of its context.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

public final class DpTextView extends TextView {
    public final int dp(int value) {
        return Math.round(((float) value) * getContext().getResources().getDisplayMetrics().density);
    }

    public DpTextView(Context context) {
        super(context);
    }
}
