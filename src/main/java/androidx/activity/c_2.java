package androidx.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class c_2 extends Dialog implements LifecycleOwner {
    public LifecycleRegistry k;
    public final g_2 l;

    public c_2(Context context, int i) {
        super(context, i);
        this.l = new g_2(new TargetRunnable(0, this));
    }

    public static void b(c_2 dialog) {
        dialog.superOnBackPressed();
    }

    @Override // androidx.lifecycle.LifecycleOwner
    public final LifecycleRegistry getLifecycle() {
        return d();
    }

    public final LifecycleRegistry d() {
        LifecycleRegistry registry = this.k;
        if (registry != null) {
            return registry;
        }
        LifecycleRegistry newRegistry = new LifecycleRegistry(this);
        this.k = newRegistry;
        return newRegistry;
    }

    @Override // android.app.Dialog
    public final void onBackPressed() {
        this.l.a();
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedDispatcher onBackInvokedDispatcher = getOnBackInvokedDispatcher();
            g_2 dispatcher = this.l;
            dispatcher.d = onBackInvokedDispatcher;
            dispatcher.b();
        }
        d().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override // android.app.Dialog
    public final void onStart() {
        super.onStart();
        d().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override // android.app.Dialog
    public void onStop() {
        d().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        this.k = null;
        super.onStop();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
