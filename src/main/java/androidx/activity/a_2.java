package androidx.activity;

import android.window.OnBackInvokedDispatcher;

public abstract class a_2 {
    public static void i(OnBackInvokedDispatcher onBackInvokedDispatcher, DispatcherBackInvokedCallback callback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }
}
