// Stand-in for appcompat's alert button click handler: a button click closes the dialog through the controller's button handler.
package app.dispatch;

import android.view.View;

public final class DismissRunnable implements View.OnClickListener {
    public final DialogController controller;

    /**
     * kind is ignored here; appcompat's button handler first sends the clicked button's own
     * message, then the dismiss message.
     */
    public DismissRunnable(int kind, DialogController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        // Message 1 asks the handler to dismiss the dialog it carries
        controller.buttonHandler.obtainMessage(1, controller.host).sendToTarget();
    }
}
