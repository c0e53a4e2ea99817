// Stand-in for androidx.core.view.ViewCompat: insets helper.
package compat;

import android.view.View;

public final class ViewCompat {
    public static void refreshInsets(View view) {
        view.requestApplyInsets();
    }
}
