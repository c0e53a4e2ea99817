// Stand-in for androidx.activity: the platform back callback that hands system back to the dispatcher.
package androidx.activity;

import android.window.OnBackInvokedCallback;

public final class DispatcherBackInvokedCallback implements OnBackInvokedCallback {
    private final OnBackPressedDispatcher dispatcher;

    public DispatcherBackInvokedCallback(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onBackInvoked() {
        dispatcher.onBackPressed();
    }
}
