/*
 * When a seek completes, refreshes the activity's theme and then re-applies it to the channel
 * guide and the info panel. Each of these is skipped if it has not been created.
 */
package app.ui;

import com.melvedor.player.ui.MainActivity;

public final class SeekCompleteHandler implements OnSeekListener {
    public final MainActivity activity;
    public SeekCompleteHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSeekCompleted() {
        activity.refreshTheme();
        ChannelGuideView browseController = activity.browseController;
        if (browseController != null) {
            browseController.applyTheme();
        }
        ChannelInfoView channelInfo = activity.channelInfo;
        if (channelInfo != null) {
            channelInfo.applyBackground();
        }
    }
}
