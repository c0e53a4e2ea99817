// Stand-in for androidx.core.app.ActivityCompat's recreate support: flags read before recreating.
package recreate;

public final class RecreateCompat {
    public static int flags;
}
