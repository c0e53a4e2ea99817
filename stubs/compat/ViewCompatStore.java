// Stand-in for androidx.core.view.ViewCompat's per-view store.
package compat;

import java.util.WeakHashMap;

public final class ViewCompatStore {
    public static WeakHashMap tags = new WeakHashMap();
}
