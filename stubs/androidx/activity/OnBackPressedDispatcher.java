// Stand-in for androidx.activity.OnBackPressedDispatcher: routes a back press to its fallback and registers with the platform dispatcher.
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

/** Back dispatcher of a component dialog: no back callbacks are added here, so back goes to the fallback. */
public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    /** The platform dispatcher (SDK 33 and later), set by the owner before {@link #updateBackInvokedCallbackState()}. */
    public OnBackInvokedDispatcher invokedDispatcher;
    private DispatcherBackInvokedCallback registered;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Handles a back press. */
    public void onBackPressed() {
        if (fallback != null) {
            fallback.run();
        }
    }

    /** Brings the registration with the platform dispatcher up to date: once registered, system back arrives at {@link #onBackPressed()}. */
    public void updateBackInvokedCallbackState() {
        // This stub registers whenever a platform dispatcher is set, and never unregisters; the
        // library registers only while an enabled back callback exists, and unregisters otherwise.
        if (invokedDispatcher != null && registered == null) {
            registered = new DispatcherBackInvokedCallback(this);
            Api33Impl.registerOnBackInvokedCallback(invokedDispatcher, registered);
        }
    }
}
