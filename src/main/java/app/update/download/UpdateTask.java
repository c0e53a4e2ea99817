/*
 * Runs update work for an UpdateManager: action 0 only decides whether to queue a check, and the
 * check itself runs in a separate task with action 1.
 */
package app.update.download;

import android.content.Context;

import com.melvedor.player.update.UpdateManager;

import data.AppPrefs;

/**
 * Update work for UpdateManager: action 0 queues a check on the manager's executor when updates
 * are enabled, any other action runs the check.
 */
public final class UpdateTask implements Runnable {

    public final int action;
    public final UpdateManager manager;
    public final Context context;

    public UpdateTask(UpdateManager manager, Context context, int action) {
        this.action = action;
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void run() {
        int action = this.action;
        Context context = this.context;
        UpdateManager manager = this.manager;
        switch (action) {
            case 0: {
                // When auto-check is off, nothing is queued and no check runs; when it is on, the
                // check runs later on manager.executor, not on this thread.
                if (AppPrefs.isUpdateAutoCheckEnabled()) {
                    UpdateTask task = new UpdateTask(manager, context, 1);
                    manager.executor.execute(task);
                }
                return;
            }
            case 1: {
                manager.checkForUpdate(context);
                return;
            }
            // Unknown actions act like 1 and check on the thread running this task.
            default: {
                manager.checkForUpdate(context);
                return;
            }
        }
    }
}
