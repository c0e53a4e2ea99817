// Stand-in for appcompat's AlertController.AlertParams: the list settings of an alert dialog.
package app.dispatch;

import android.content.DialogInterface;

public class AlertParams {
    public DialogInterface.OnClickListener clickListener;
    public boolean singleChoice;
}
