/*
 * Handles list item clicks in one of two ways: kind 0 forwards the click to an alert dialog's
 * listener and closes the dialog unless it is single-choice, and any other kind selects the item
 * in a popup's list, replays the click there when the list has a listener, then dismisses the
 * popup.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import widget.PopupDialog;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object owner;
    public final Object holder;

    public ItemClickListener(Object owner, int kind, Object holder) {
        this.kind = kind;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                AlertParams params = (AlertParams) owner;
                DialogInterface.OnClickListener listener = params.clickListener;
                DialogController controller = (DialogController) holder;
                listener.onClick(controller.host, position);
                // A single-choice dialog stays open after the click; any other list dialog closes
                // right after its listener runs.
                if (!params.singleChoice) {
                    controller.host.close();
                }
                break;
            }
            default: {
                PopupDialog popup = (PopupDialog) owner;
                popup.adapterView.setSelection(position);
                AdapterView list = popup.adapterView;
                if (list.getOnItemClickListener() != null) {
                    list.performItemClick(view, position, popup.adapter.getItemId(position));
                }
                popup.dismiss();
                break;
            }
        }
    }
}
