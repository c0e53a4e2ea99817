/*
 * Chains an uncaught-exception handler: it logs the thread name and stack trace, then forwards the
 * same thread and error to the handler given at construction. With a null previous handler the
 * crash is only logged and the method returns.
 */
package crash;

import android.util.Log;

/** Logs an uncaught exception, then hands it on to the handler that was the default before. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            Log.e("CrashHandler", "Uncaught exception in thread " + thread.getName(), error);
        } catch (Throwable ignored) {
            // Recording must never stop the crash from reaching the previous handler.
        }
        // Forwarding after logging keeps whatever the previous handler does, such as ending the
        // process, unchanged.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
