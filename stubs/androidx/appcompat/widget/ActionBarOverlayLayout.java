// Stand-in for androidx.appcompat.widget.ActionBarOverlayLayout: the action-bar overlay root view.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ActionBarOverlayLayout extends FrameLayout {
    public ActionBarOverlayLayout(Context context) {
        super(context);
    }
}
