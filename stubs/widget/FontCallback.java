// Stand-in for the core library: callback told when a requested font has loaded.
package widget;

import android.graphics.Typeface;

public interface FontCallback {
    void applyTypeface(Typeface typeface);
}
