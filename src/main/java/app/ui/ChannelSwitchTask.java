/*
 * Runnable that points the activity's player at a new URL with the channel's headers and starts
 * playback. The mode then picks the follow-up: mode 0 clears the loading state, and any other mode
 * moves the guide's current-channel marker to the activity's current index.
 */
package app.ui;

import com.melvedor.player.model.Channel;
import com.melvedor.player.ui.MainActivity;

public final class ChannelSwitchTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final Channel channel;
    public final int mode;

    public ChannelSwitchTask(MainActivity activity, String url, Channel channel, int mode) {
        this.activity = activity;
        this.url = url;
        this.channel = channel;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Only mode 0 calls setLoading(false). The other branch leaves the loading state
        // untouched.
        if (mode == 0) {
            activity.player.switchUrl(url, channel.headers);
            activity.player.start();
            activity.setLoading(false);
        } else {
            activity.player.switchUrl(url, channel.headers);
            activity.player.start();
            ChannelGuideView guideView = activity.browseController;
            // browseController may not exist yet, so the guide update is skipped when it is null.
            if (guideView != null) {
                guideView.setCurrentChannel(activity.currentIndex);
            }
        }
    }
}
