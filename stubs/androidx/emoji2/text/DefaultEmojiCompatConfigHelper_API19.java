// Stand-in for emoji2's config helper below API 28: signatures from PackageInfo.signatures.
package androidx.emoji2.text;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class DefaultEmojiCompatConfigHelper_API19 extends b.DefaultEmojiCompatConfigHelper {
    public DefaultEmojiCompatConfigHelper_API19(int kind) {
    }

    @Override
    @SuppressWarnings("deprecation")
    public Signature[] getSigningSignatures(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }
}
