/*
 * Start calls this before the activity is built. It first adds a storage volume. Then, only when
 * start.apk is set, it makes the package manager describe the update file as that APK and the
 * installed app as signed by the same key.
 */
package com.melvedor.player.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * The host's answers for what a device does and Robolectric lacks: for update runs, the downloaded archive's
 * package info with the signers read from the APK itself, the installed app signed by the same key, and installs
 * allowed. (The CA store provider is registered by the ./start script through java.security.)
 */
final class HostDevice {
    private HostDevice() {
    }

    static void register(Application application) throws Exception {
        // A device has a primary shared storage volume (Environment.isExternalStorageManager() reads it); Robolectric lists none.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
        String apkPath = System.getProperty("start.apk");
        if (apkPath == null) {
            return;
        }
        PackageManager pm = application.getPackageManager();
        File apk = new File(apkPath);
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
        // The signers read from the file itself replace whatever the host's parse returned for
        // them.
        archive.signatures = devicecerts.ApkSignatures.read(apk);
        shadowOf(pm).setPackageArchiveInfo(app.update.download.UpdateDownloader.getUpdateFile(application).getPath(), archive);
        // Giving the installed app the archive's signers makes the signer comparison match.
        shadowOf(pm).getInternalMutablePackageInfo(application.getPackageName()).signatures = archive.signatures;
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }
}
