// Stand-in for the media engine library: platform version constants.
package util;

import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    /** The same value under the second name the engine code reads. */
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    private Util() {
    }
}
