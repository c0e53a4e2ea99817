// Stand-in for androidx.core.app.ActivityRecreator's posted steps: 2 unregisters the callbacks (1, marking the token, has no reader here).
package util;

import android.app.Application;

import recreate.RecreateCallbacks;

public final class DeferredAction implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public DeferredAction(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((Application) first).unregisterActivityLifecycleCallbacks((RecreateCallbacks) second);
        }
    }
}
