/*
 * Dialog that carries its own lifecycle and back handling. Dialog callbacks become lifecycle
 * events on a registry that is built lazily, and Back goes through an OnBackPressedDispatcher
 * whose fallback, a kind-0 TargetRunnable, leads to the plain Dialog behaviour. On API 33 and
 * later, onCreate links the platform back-invoked dispatcher before the ON_CREATE event. Stopping
 * destroys the registry, so a dialog shown again starts with a new one.
 */
package androidx.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class ComponentDialog extends Dialog implements LifecycleOwner {
    public LifecycleRegistry lifecycleRegistry;
    public final OnBackPressedDispatcher onBackPressedDispatcher;

    public ComponentDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The fallback wraps this dialog and leads back to Dialog.onBackPressed through
        // onBackPressedFallback.
        this.onBackPressedDispatcher = new OnBackPressedDispatcher(new TargetRunnable(0, this));
    }

    public static void onBackPressedFallback(ComponentDialog dialog) {
        dialog.superOnBackPressed();
    }

    @Override // androidx.lifecycle.LifecycleOwner
    public final LifecycleRegistry getLifecycle() {
        return getLifecycleRegistry();
    }

    public final LifecycleRegistry getLifecycleRegistry() {
        // Built on first use, and again after onStop clears it; a new registry starts in the
        // initial state, not the old one.
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry != null) {
            return registry;
        }
        LifecycleRegistry newRegistry = new LifecycleRegistry(this);
        this.lifecycleRegistry = newRegistry;
        return newRegistry;
    }

    @Override // android.app.Dialog
    public final void onBackPressed() {
        this.onBackPressedDispatcher.onBackPressed();
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedDispatcher onBackInvokedDispatcher = getOnBackInvokedDispatcher();
            OnBackPressedDispatcher dispatcher = this.onBackPressedDispatcher;
            dispatcher.invokedDispatcher = onBackInvokedDispatcher;
            dispatcher.updateBackInvokedCallbackState();
        }
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override // android.app.Dialog
    public final void onStart() {
        super.onStart();
        // onStart reports ON_RESUME here, not ON_START.
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override // android.app.Dialog
    public void onStop() {
        // ON_DESTROY is sent before the registry is dropped and before the Dialog's own onStop
        // runs.
        getLifecycleRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        this.lifecycleRegistry = null;
        super.onStop();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
