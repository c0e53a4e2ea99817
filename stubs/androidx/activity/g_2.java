// Stand-in for androidx.activity (OnBackPressedDispatcher): routes a back press to its fallback and registers with the platform dispatcher.
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

/** Back dispatcher of a component dialog: no back callbacks are added here, so back goes to the fallback. */
public final class g_2 {
    private final Runnable fallback;
    /** The platform dispatcher (SDK 33 and later), set by the owner before {@link #b()}. */
    public OnBackInvokedDispatcher d;
    private e_2 registered;

    public g_2(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Handles a back press. */
    public void a() {
        if (fallback != null) {
            fallback.run();
        }
    }

    /** Brings the registration with the platform dispatcher up to date: once registered, system back arrives at {@link #a()}. */
    public void b() {
        if (d != null && registered == null) {
            registered = new e_2(this);
            a_2.i(d, registered);
        }
    }
}
