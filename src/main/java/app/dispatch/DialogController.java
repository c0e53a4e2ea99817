/*
 * Holds the state of an alert dialog: resource ids read from the alert dialog style, the views,
 * buttons, list and adapter it works with, and a button handler that reaches the dialog only
 * through a weak reference. The constructor reads the style attributes and requests a window
 * without a title. The two static helpers set scroll indicator visibility and choose which of two
 * candidate views becomes a panel.
 */
package app.dispatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;
import androidx.core.widget.NestedScrollView;

import com.melvedor.player.R;

import app.resources.ResourceIds;

public final class DialogController {
    public final DialogHost host;
    public final Window window;
    public final Context context;
    public final int layoutRes;
    public View customView;
    public final int buttonPanelRes;
    public ListAdapter listAdapter;
    public final int listLayoutRes;
    public final int itemLayoutRes;
    public Button positiveButton;
    public Drawable icon;
    public final boolean hasTitleBar;
    public ImageView iconView;
    public TextView messageView;
    public TextView titleView;
    public CharSequence title;
    public NestedScrollView scrollView;
    public int selectedItem = 0;
    public Button negativeButton;
    public Button neutralButton;
    public final MessageHandler buttonHandler;
    public final DismissRunnable dismissRunnable;
    public int checkedItem = -1;
    public AlertController$RecycleListView listView;

    public DialogController(Context context, DialogHost dialog, Window window) {
        this.dismissRunnable = new DismissRunnable(0, this);
        this.context = context;
        this.host = dialog;
        this.window = window;
        this.buttonHandler = new MessageHandler(dialog);
        // Attributes come from the alert dialog style theme attribute with no default style
        // resource; a missing attribute yields resource id 0, and a missing title-bar flag
        // defaults to true.
        TypedArray ta = context.obtainStyledAttributes(null, ResourceIds.attrIdsFive,
                R.attr.alertDialogStyle,
                0
        );
        this.layoutRes = ta.getResourceId(0, 0);
        ta.getResourceId(2, 0);
        this.buttonPanelRes = ta.getResourceId(4, 0);
        ta.getResourceId(5, 0);
        this.listLayoutRes = ta.getResourceId(7, 0);
        this.itemLayoutRes = ta.getResourceId(3, 0);
        this.hasTitleBar = ta.getBoolean(6, true);
        ta.getDimensionPixelSize(1, 0);
        // The typed array is recycled only after every value has been read, since it may not be
        // used once recycled.
        ta.recycle();
        // Window features must be requested before content is added.
        dialog.getDelegate().requestFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Each indicator is shown only while the view can still scroll its way: -1 asks whether
     * content lies above, 1 whether it lies below, and a null indicator is skipped.
     */
    public static void setScrollIndicators(View view, View upIndicator, View downIndicator) {
        if (upIndicator != null) {
            // INVISIBLE keeps the indicator's space, so content does not shift as scrolling changes.
            upIndicator.setVisibility(view.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (downIndicator != null) {
            downIndicator.setVisibility(view.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns the panel to use, preferring v1: if v1 is null, v2 is returned, inflated first when
     * it is a ViewStub; otherwise v2 is removed from its parent and v1 is returned, inflated if it
     * is a stub.
     */
    public static ViewGroup resolvePanel(View v1, View v2) {
        if (v1 == null) {
            return (ViewGroup) (v2 instanceof ViewStub ? ((ViewStub) v2).inflate() : v2);
        }
        if (v2 != null) {
            ViewParent parent = v2.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v2);
            }
        }
        return (ViewGroup) (v1 instanceof ViewStub ? ((ViewStub) v1).inflate() : v1);
    }
}
