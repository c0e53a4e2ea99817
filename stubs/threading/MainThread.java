// Stand-in for androidx.core main-thread helpers: a Handler on the main looper.
package threading;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static Handler handler;

    public static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
