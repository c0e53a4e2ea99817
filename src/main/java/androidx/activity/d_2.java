package androidx.activity;

import function.Consumer;

public final class d_2 implements Consumer {

    public final OnBackPressedDispatcher a;

    public d_2(OnBackPressedDispatcher a) {
        this.a = a;
    }

    @Override
    public final void accept(Object obj) {
        Boolean value = (Boolean) obj;
        OnBackPressedDispatcher d = this.a;
        if (com.bumptech.glide.c_2.Q()) {
            d.updateBackInvokedCallbackState();
        }
    }
}
