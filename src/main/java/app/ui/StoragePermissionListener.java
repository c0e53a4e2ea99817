/*
 * Dialog button handler for storage and install-permission prompts from the settings panel. In
 * mode 0 it asks for file access so playlist files can be scanned. On Android 11 and later it
 * opens the all-files-access settings, first for this app and then as the general list. On Android
 * 6 to 10 it requests READ_EXTERNAL_STORAGE at runtime, and on older versions it does nothing. Any
 * other mode only shows the ADB instructions toast.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.melvedor.player.R;

import permissions.PermissionHelper;

public final class StoragePermissionListener implements DialogInterface.OnClickListener {
    public final SettingsPanel panel;
    public final int mode;

    public StoragePermissionListener(SettingsPanel panel, int mode) {
        this.panel = panel;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            // From Android 11, reading arbitrary files needs the all-files-access special
            // permission, which the user can grant only in system settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // The app-specific page comes first, because it goes straight to this
                    // package's toggle.
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + panel.getContext().getPackageName())
                    );
                    panel.listener.activity.startActivity(intent);
                } catch (Exception e) {
                    Log.d("SettingsPanel", "App-specific all-files settings unavailable: " + e.getMessage());
                    try {
                        // The general all-files list is the fallback for devices without the
                        // per-app page. If it also fails to open, the user is shown a toast.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        panel.listener.activity.startActivity(intent);
                    } catch (Exception fallbackError) {
                        Log.d("SettingsPanel", "All-files settings unavailable: " + fallbackError.getMessage());
                        Toast.makeText(panel.getContext(), R.string.m3u_scan_grant_failed, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permissions exist only from Android M. Below that, the branch does
                // nothing and the permission comes from the install.
                PermissionHelper.requestPermissions(
                        panel.listener.activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                );
            }
        } else {
            Toast.makeText(panel.getContext(), R.string.update_permission_adb, Toast.LENGTH_LONG).show();
        }
    }
}
