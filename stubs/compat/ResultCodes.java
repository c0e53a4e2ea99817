// Stand-in for the core library: reporting of a failed request.
package compat;

import android.util.Log;

public final class ResultCodes {
    private ResultCodes() {
    }

    public static void report(Object target) {
        Log.w("ResultCodes", "request failed: " + target);
    }
}
