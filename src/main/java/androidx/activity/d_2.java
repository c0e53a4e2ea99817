package androidx.activity;

import function.Consumer;

public final class d_2 implements Consumer {

    public final g_2 a;

    public d_2(g_2 a) {
        this.a = a;
    }

    @Override
    public final void accept(Object obj) {
        Boolean value = (Boolean) obj;
        g_2 d = this.a;
        if (com.bumptech.glide.c_2.Q()) {
            d.b();
        }
    }
}
