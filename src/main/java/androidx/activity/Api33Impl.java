/*
 * Registers the given callback with the platform back-invoked dispatcher at overlay priority; it
 * needs API 33, where OnBackInvokedDispatcher exists.
 */
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

public abstract class Api33Impl {
    public static void registerOnBackInvokedCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, DispatcherBackInvokedCallback callback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
