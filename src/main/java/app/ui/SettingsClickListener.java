/*
 * Click handler for the settings panel's buttons, with the action number choosing the behaviour.
 * The actions save the playlist or EPG URL, pick a playlist through the system document picker,
 * scan for playlist files, clear the stored local playlist, or drive the update flow. The update
 * flow branches on the ordinal of the update manager's current status.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melvedor.player.R;
import com.melvedor.player.ui.MainActivity;
import com.melvedor.player.update.UpdateManager;

import app.update.download.ApkInstaller;
import app.update.download.UpdateTask;

import data.AppPrefs;

import java.io.File;

public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsPanel panel;

    public SettingsClickListener(SettingsPanel panel, int action) {
        this.panel = panel;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (action == 0) {
            // The text is trimmed before saving, so a blank field stores an empty string.
            AppPrefs.put("app_m3u_url", panel.m3uUrlInput.getText().toString().trim());
            Toast.makeText(panel.getContext(), R.string.m3u_url_saved, Toast.LENGTH_SHORT).show();
            panel.listener.onSettingsChanged();
        } else if (action == 1) {
            AppPrefs.put("app_epg_url", panel.epgUrlInput.getText().toString().trim());
            Toast.makeText(panel.getContext(), R.string.epg_url_saved, Toast.LENGTH_SHORT).show();
            panel.listener.onSettingsChanged();
        } else if (action == 2) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Read permission and persistable URI permission are requested so the picked playlist
            // can be read again later.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
                // The picked document is returned to the activity under REQUEST_PICK_PLAYLIST.
                // This listener does not receive it.
                panel.listener.activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_PLAYLIST);
            } catch (Exception e) {
                Log.w("SettingsPanel", "No document picker available, offering folder import", e);
                Toast.makeText(panel.getContext(), R.string.m3u_file_pick_error, Toast.LENGTH_LONG).show();
                // If no picker can be launched, the panel falls back to scanning for files, which
                // leads to the list dialog handled by FileChooserListener.
                panel.scanM3uFiles();
            }
        } else if (action == 3) {
            panel.scanM3uFiles();
        } else if (action == 4) {
            String path = AppPrefs.getM3uFilePath();
            if (!TextUtils.isEmpty(path)) {
                // The copied playlist file is deleted before the preference is cleared. The result
                // of delete is not checked.
                new File(path).delete();
            }
            AppPrefs.put("app_m3u_file_path", "");
            Toast.makeText(panel.getContext(), R.string.m3u_file_cleared, Toast.LENGTH_SHORT).show();
            panel.updateM3uFileText();
            panel.listener.onSettingsChanged();
        } else {
            // The update button acts on the current state of the update manager
            int state = androidx.fragment.app.EnumCodes.ordinal(UpdateManager.getInstance().state.status);
            // Ordinal 3 starts a download. Ordinal 4 sets the cancel flag, ordinal 5 installs, and
            // ordinal 7 installs only once install permission is granted.
            if (state == 3) {
                UpdateManager.getInstance().download(panel.getContext());
            } else if (state == 4) {
                UpdateManager.getInstance().cancelled.set(true);
            } else if (state == 5) {
                UpdateManager.getInstance().install(panel.getContext());
            } else if (state == 7) {
                if (ApkInstaller.isInstallPermissionGranted(panel.getContext())) {
                    UpdateManager.getInstance().install(panel.getContext());
                } else {
                    Context context = panel.getContext();
                    Intent intent;
                    // Below Android O the intent stays null, and FileChooserListener then opens
                    // the generic settings intent instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        intent = null;
                    } else {
                        intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                    }
                    new AlertDialog.Builder(panel.getContext()).setTitle(R.string.update_permission_title)
                            .setMessage(R.string.update_permission_message)
                            .setPositiveButton(R.string.update_permission_open, new FileChooserListener(panel, intent, 1))
                            .setNeutralButton(R.string.update_permission_adb_button, new StoragePermissionListener(panel, 1))
                            .setNegativeButton(R.string.exit_cancel, null).create().show();
                }
            } else {
                // Every other status runs an UpdateTask in mode 2 on the manager's executor. It
                // receives the application context, so the task does not keep the panel's context.
                UpdateManager manager = UpdateManager.getInstance();
                Context appContext = panel.getContext().getApplicationContext();
                manager.executor.execute(new UpdateTask(manager, appContext, 2));
            }
        }
    }
}
