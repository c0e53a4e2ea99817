/*
 * One Runnable type that runs a different EpgManager method chosen by kind, so the same class can
 * go to a worker executor or a main-thread handler. The channel field is used only by kind 2; the
 * two-argument constructor leaves it null.
 */
package epg;

import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;

/**
 * The guide's small tasks, by kind: 1 reads the disk cache (worker), 2 fetches one channel from a
 * per-channel source (worker), 3 tells the listeners (main thread), 4 runs a due retry (main thread).
 */
public final class EpgLoadTask implements Runnable {
    public final EpgManager manager;
    public final int kind;
    public final Channel channel;

    public EpgLoadTask(EpgManager manager, int kind) {
        this(manager, kind, null);
    }

    public EpgLoadTask(EpgManager manager, int kind, Channel channel) {
        this.manager = manager;
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                manager.loadCache();
                return;
            case 2:
                manager.fetchChannel(channel);
                return;
            case 3:
                manager.dispatchChanged();
                return;
            // Every kind other than 1, 2 and 3 falls here, not only 4.
            default:
                manager.retryIfDue();
        }
    }
}
