package app.update.download;

import android.util.Log;

import results.ResultCodes;

import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateState;

import data.AppPrefs;

/** Passes what the installer reported back on to the update manager. */
public final class InstallResultHandler {

    public final UpdateManager manager;

    public InstallResultHandler(UpdateManager manager) {
        this.manager = manager;
    }

    public final void onInstallResult(int statusCode) {
        UpdateManager manager = this.manager;
        UpdateState state = manager.state;
        // The switch is on statusCode - 1: status 2 means installed, 3 failed and 4 handed to the
        // system installer; status 1 and all others are ignored.
        switch (statusCode - 1) {
            case 1:
                Log.i("UpdateManager", "Update installed; the system restarts the app");
                manager.setState(state.withErrorCode(1));
                break;
            case 2: {
                // The failure code comes from ApkInstaller.installState, not from statusCode; its
                // message is also stored as the last update error.
                int failure = ApkInstaller.installState;
                Log.w("UpdateManager", "Install failed: ".concat(ResultCodes.statusLabel(failure)));
                AppPrefs.put("app_update_last_error", ResultCodes.statusMessage(failure));
                manager.setState(state.withErrorCode(failure));
                break;
            }
            case 3:
                Log.i("UpdateManager", "Install handed to the system installer; no result will follow");
                manager.setState(state.withErrorCode(1));
                break;
            default:
                break;
        }
    }
}
