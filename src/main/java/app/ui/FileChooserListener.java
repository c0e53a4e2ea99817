/*
 * Dialog button handler for two settings flows. In mode 0 the payload is the list of scanned
 * files: the chosen file is copied through the panel, its path is saved, and the panel is
 * refreshed or an error toast is shown. In the other mode the payload is an optional Intent for
 * the install-permission screen. A generic settings intent is used when the payload is null or
 * cannot be started, and a toast is the last resort.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.melvedor.player.R;

import app.update.download.ApkInstaller;

import data.AppPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public final class FileChooserListener implements DialogInterface.OnClickListener {
    public final SettingsPanel panel;
    public final int mode;
    public final Object payload;

    public FileChooserListener(SettingsPanel panel, Cloneable payload, int mode) {
        this.panel = panel;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            List list = (List) payload;
            // The dialog's item index is used directly as an index into the list, so the list
            // order must match the order of the items shown.
            File file = (File) list.get(which);
            String path = null;
            if (file != null) {
                try {
                    FileInputStream stream = new FileInputStream(file);
                    try {
                        path = panel.saveLocalPlaylist(stream);
                    } finally {
                        // The stream is closed in finally, whether saveLocalPlaylist returns or
                        // throws.
                        SettingsPanel.closeQuietly(stream);
                    }
                } catch (Exception e) {
                    Log.e("SettingsPanel", "Error importing scanned M3U file", e);
                }
            }
            // path stays null when the entry is null, when opening or saving throws, or when
            // saveLocalPlaylist returns null.
            if (path == null) {
                // The panel's error is read and reset so it cannot show again on a later failure.
                // No error falls back to the generic copy error.
                int errorRes = panel.errorMessageRes;
                panel.errorMessageRes = SettingsPanel.ERROR_MESSAGE_NONE;
                Toast.makeText(panel.getContext(), errorRes == SettingsPanel.ERROR_MESSAGE_NONE ? R.string.m3u_file_copy_error : errorRes,
                        Toast.LENGTH_LONG).show();
            } else {
                // The preference is written only on success. Afterwards the panel text is
                // refreshed and the listener is notified so the new playlist is picked up.
                AppPrefs.put("app_m3u_file_path", path);
                Toast.makeText(panel.getContext(),
                        panel.getContext().getString(R.string.m3u_scan_imported, file.getName()),
                        Toast.LENGTH_SHORT).show();
                panel.updateM3uFileText();
                panel.listener.onSettingsChanged();
            }
        } else {
            // A null payload occurs when the caller had no specific intent, for example below
            // Android O in SettingsClickListener. The generic settings intent is used instead.
            Intent intent = payload != null ? (Intent) payload : ApkInstaller.createSettingsIntent(panel.getContext());
            try {
                panel.listener.activity.startActivity(intent);
            } catch (Exception openError) {
                Log.w("SettingsPanel", "Cannot open " + intent, openError);
                // A failed launch first retries with the generic settings screen. Only if that
                // also throws does the user get the ADB instructions toast.
                try {
                    Intent fallback = ApkInstaller.createSettingsIntent(panel.getContext());
                    panel.listener.activity.startActivity(fallback);
                } catch (Exception fallbackError) {
                    Toast.makeText(panel.getContext(), R.string.update_permission_adb, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
