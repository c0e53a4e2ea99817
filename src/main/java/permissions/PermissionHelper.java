/*
 * Asks for runtime permissions under one fixed request code, so the activity's result callback can
 * tell this answer apart from others.
 */
package permissions;

import android.app.Activity;
import android.os.Build;

/**
 * Runtime permission request for the storage scan (Android 6 to 10).
 */
public final class PermissionHelper {
    public static final int REQUEST_CODE = 1002;

    private PermissionHelper() {
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        // Activity.requestPermissions exists only from API 23, so below that nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, REQUEST_CODE);
        }
    }
}
