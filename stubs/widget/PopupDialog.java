// Stand-in for appcompat's spinner popup (AppCompatSpinner.DropdownPopup): the list it selects in and its adapter.
package widget;

import android.widget.AdapterView;
import android.widget.ListAdapter;

public class PopupDialog {
    public AdapterView adapterView;
    public ListAdapter adapter;
    public boolean showing = true;

    public PopupDialog(AdapterView adapterView, ListAdapter adapter) {
        this.adapterView = adapterView;
        this.adapter = adapter;
    }

    public void dismiss() {
        showing = false;
    }
}
