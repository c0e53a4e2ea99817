// Stand-in for androidx.core.app.ActivityRecreator: the hidden ActivityThread members used below API 28.
package recreate;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * No hidden platform member is looked up here, so every member stays null and the caller falls back
 * to Activity.recreate(), which is what API 28 and later use anyway.
 */
public final class ActivityRecreator {
    public static Method relaunchMethod;
    public static Method stopMethod;
    public static Method legacyStopMethod;
    public static Field tokenField;
    public static Field threadField;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
