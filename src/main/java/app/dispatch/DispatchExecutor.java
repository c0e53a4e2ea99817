/*
 * Runs each task inline on the calling thread, except with kind 3, which posts it to the main
 * thread's handler.
 */
package app.dispatch;

import java.util.concurrent.Executor;

import threading.MainThread;

public final class DispatchExecutor implements Executor {
    public final int kind;

    public DispatchExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable runnable) {
        if (kind != 3) {
            runnable.run();
        } else {
            MainThread.handler().post(runnable);
        }
    }
}
