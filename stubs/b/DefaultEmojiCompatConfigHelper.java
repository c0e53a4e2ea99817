// Stand-in for emoji2's DefaultEmojiCompatConfig helper: reads a provider package's signing certificates.
package b;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public abstract class DefaultEmojiCompatConfigHelper {
    /** The signatures the package is signed with. */
    public abstract Signature[] getSigningSignatures(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException;
}
