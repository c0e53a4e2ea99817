/*
 * Refreshes the dispatcher's back-invoked callback state on API 33 and later when the enabled
 * state changes; the value is cast to Boolean but otherwise ignored.
 */
package androidx.activity;

import function.Consumer;

public final class EnabledChangedConsumer implements Consumer {

    public final OnBackPressedDispatcher dispatcher;

    public EnabledChangedConsumer(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void accept(Object obj) {
        Boolean value = (Boolean) obj;
        if (com.bumptech.glide.AppHelpers.isAtLeastT()) {
            this.dispatcher.updateBackInvokedCallbackState();
        }
    }
}
