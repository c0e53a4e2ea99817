/*
 * Turns row clicks from the guide's three lists into ChannelGuideView actions, chosen by kind: 0
 * opens a group, 1 selects and confirms a channel, and any other value selects a programme and may
 * start catch-up playback. Group and programme positions are checked against the current lists,
 * and clicks outside them are ignored.
 */
package app.ui;

import recycler.BaseAdapter;

import android.widget.Toast;

import com.melvedor.player.R;
import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;
import com.melvedor.player.ui.MainActivity;

public final class ItemClickHandler implements ItemClickListener {
    public final int kind;
    public final ChannelGuideView owner;

    public ItemClickHandler(ChannelGuideView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onItemClick(int position) {
        ChannelGuideView owner = this.owner;
        ProgramAdapter pa;
        switch (this.kind) {
            case 0:
                if (position >= 0 && position < owner.channelSource.groups.size()) {
                    // The group opens with the current selected channel number, and focus then
                    // moves to the channel column.
                    owner.showGroup(position, owner.selectedChannelNumber);
                    owner.focusChannelColumn();
                    return;
                }
                return;
            case 1:
                owner.selectChannelAt(position);
                owner.confirmSelectedChannel();
                return;
            default:
                BaseAdapter adapter = owner.programList.getAdapter();
                // Programme clicks are ignored unless the programme list's adapter is a
                // ProgramAdapter.
                if ((adapter instanceof ProgramAdapter)) {
                    pa = (ProgramAdapter) adapter;
                    if (position >= 0 && position < pa.programs.size()) {
                        owner.selectedProgramIndex = position;
                        pa.setSelectedPosition(position);
                        if (owner.programClickListener != null) {
                            Channel ch = owner.getSelectedChannel();
                            EpgManager.Program p = (position < 0 || position >= pa.programs.size()) ? null : (EpgManager.Program) pa.programs.get(position);
                            MainActivityCallbacks callbacks = (MainActivityCallbacks) owner.programClickListener;
                            MainActivity ma = callbacks.activity;
                            // Playback needs a channel, a programme and catch-up support;
                            // otherwise a short toast says catch-up is unavailable.
                            if (ch == null || p == null || !ch.hasCatchup()) {
                                Toast.makeText(ma, R.string.catchup_not_available, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Index and group are stored on the activity before playCatchup, so
                            // its state matches the channel being browsed.
                            ma.currentIndex = ma.browseController.getSelectedChannelIndex();
                            ma.navigator.setSelectedGroup(ma.browseController.getBrowsedGroupIndex());
                            ma.playCatchup(ch, p);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
