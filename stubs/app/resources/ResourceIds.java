// Stand-in for appcompat's generated styleable table: the alert dialog's attribute ids, ascending.
package app.resources;

import com.melvedor.player.R;

public final class ResourceIds {
    /** android:layout, buttonIconDimen, buttonPanelSideLayout, listItemLayout, listLayout, multiChoiceItemLayout, showTitle, singleChoiceItemLayout. */
    public static final int[] attrIdsFive = {
            android.R.attr.layout,
            R.attr.buttonIconDimen,
            R.attr.buttonPanelSideLayout,
            R.attr.listItemLayout,
            R.attr.listLayout,
            R.attr.multiChoiceItemLayout,
            R.attr.showTitle,
            R.attr.singleChoiceItemLayout,
    };
}
