/*
 * Steps the ChannelGuideView's day on click: kind 0 calls moveDay(-1), and every other kind calls
 * moveDay(1).
 */
package app.ui;

import android.view.View;

public final class StepClickListener implements View.OnClickListener {
    public final int kind;
    public final ChannelGuideView owner;

    public StepClickListener(ChannelGuideView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                this.owner.moveDay(-1);
                return;
            default:
                this.owner.moveDay(1);
                return;
        }
    }
}
