// Stand-in for androidx.activity: the platform back callback that hands system back to the dispatcher.
package androidx.activity;

import android.window.OnBackInvokedCallback;

public final class e_2 implements OnBackInvokedCallback {
    private final OnBackPressedDispatcher dispatcher;

    public e_2(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onBackInvoked() {
        dispatcher.onBackPressed();
    }
}
