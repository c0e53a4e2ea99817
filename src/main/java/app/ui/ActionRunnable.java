/*
 * Runs one of two deferred jobs, chosen by kind, and takes its inputs from four untyped fields
 * that run() casts back to the types that job needs. Kind 0 points a MainActivity's player at a
 * new stream URL with the channel's headers, starts it, marks the channel in the guide and reports
 * the switch. Any other kind downloads an update APK through an UpdateManager and checks it
 * against the expected version. If the APK passes, it is recorded as pending and ready, and it may
 * be installed at once. If it fails the check, it is deleted and a failure is reported. Fetch
 * errors and runtime exceptions also end in a state change on the manager.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.melvedor.player.model.Channel;
import com.melvedor.player.ui.MainActivity;
import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateManifest;
import com.melvedor.player.update.UpdateState;

import data.AppPrefs;
import app.update.download.FetchException;
import app.update.download.InstallResultHandler;
import app.update.download.UpdateDownloader;
import app.util.ResultCodes;

import java.io.File;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object data;
    public final int index;
    /**
     * The parameter order differs from the field order, because kind comes last. target, arg and
     * data must match the types that run() expects for this kind, or the cast throws
     * ClassCastException when the job runs.
     */
    public ActionRunnable(Object target, Object arg, Object data, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.data = data;
        this.index = index;
    }

    @Override
    public final void run() {
        // Only 0 is matched explicitly, so every other value, including an unknown one, takes the
        // update-download path.
        switch (this.kind) {
            case 0:
                {
                    MainActivity activity = (MainActivity) this.target;
                    String streamUrl = (String) this.arg;
                    Channel channel = (Channel) this.data;
                    // The URL is switched before start() so that playback begins on the new
                    // stream.
                    activity.player.switchUrl(streamUrl, channel.headers);
                    activity.player.start();
                    ChannelGuideView browseController = activity.browseController;
                    // The guide may not exist yet. In that case only the player and the activity
                    // are updated.
                    if (browseController != null) {
                        browseController.setCurrentChannel(this.index);
                    }
                    activity.onChannelSwitched(true);
                    return;
                }
            default:
                {
                    UpdateManager um = (UpdateManager) this.target;
                    final Context appContext = (Context) this.arg;
                    final UpdateManifest.Variant apk = (UpdateManifest.Variant) this.data;
                    final int version = this.index;
                    // The state is captured before the download. The ready state and every failure
                    // are therefore built from the manifest, variant and check time that applied
                    // when the job began.
                    final UpdateState state = um.state;
                    try {
                        // The URL, size and SHA-256 come from the chosen variant. The manager's
                        // cancelled value and a result handler bound to it are passed along. Any
                        // fetch error arrives as a FetchException, which is caught below.
                        File apkFile = um.downloader.fetchUpdate(appContext, apk.url, apk.size, apk.sha256,
                                new InstallResultHandler(um), um.cancelled);
                        // The APK is byte-complete — verify before handing to the installer.
                        int verdict = com.bumptech.glide.AppHelpers
                                .verifyUpdateApk(appContext, apkFile, version);
                        // Only verdict 1 accepts the file. Every other value goes down the
                        // rejection path.
                        if (verdict != 1) {
                            // Never let a rejected APK reach the system installer: drop it
                            // and refuse.
                            File dest = UpdateDownloader.getUpdateFile(appContext);
                            UpdateDownloader.deleteFile(dest);
                            // The partial file in the same directory is removed as well, so no
                            // data from this download is left behind.
                            UpdateDownloader.deleteFile(new File(dest.getParentFile(), "update.apk.part"));
                            Log.w("UpdateManager", "Rejected the downloaded APK: ".concat(ResultCodes.describeVerdict(verdict)));
                            int verdictOrdinal = androidx.fragment.app.EnumCodes.ordinal(verdict);
                            // The verdict's ordinal picks the failure code. Ordinals 2, 3 and 4
                            // report 8 and all others report 7. For example, a verdict with
                            // ordinal 3 calls failWith(state, 8).
                            um.failWith(state, verdictOrdinal != 2 && verdictOrdinal != 3 && verdictOrdinal != 4 ? 7 : 8);
                        } else {
                            Log.i("UpdateManager", "APK verified and ready to install: " + apkFile);
                            // The last error is cleared before the pending version and name are
                            // stored. A missing version name is stored as an empty string.
                            AppPrefs.put("app_update_last_error", "");
                            // Remember the pending update in the preferences.
                            AppPrefs.put("app_update_pending_version", version);
                            AppPrefs.put("app_update_pending_name",
                                    state.availableVersionName != null ? state.availableVersionName : "");
                            // State 6 with code 1, where downloaded bytes are set equal to total
                            // bytes and the verified file is attached.
                            um.setState(new UpdateState(6, 1,
                                    state.manifest, state.variant, state.totalBytes,
                                    state.totalBytes, apkFile, state.checkedAtMillis));
                            // The install only runs if it was requested beforehand. The flag is
                            // cleared first, so a later verification does not start a second
                            // install.
                            if (um.installWhenVerified) {
                                // Clear the flag and start the install right away.
                                um.installWhenVerified = false;
                                um.install(appContext);
                            }
                        }
                    } catch (FetchException e) {
                        Log.w("UpdateManager", "Download failed: " + ResultCodes.describeFetchError(e.statusCode)
                                + " (" + e.getMessage() + ")");
                        // Every fetch failure clears installWhenVerified, so no install is started
                        // afterwards.
                        um.installWhenVerified = false;
                        int statusCode = e.statusCode;
                        // Status 9 does not go through failWith. It moves to state 4 with code 9,
                        // keeps the bytes downloaded so far and drops the file reference.
                        if (statusCode == 9) {
                            um.setState(new UpdateState(4, 9,
                                    state.manifest, state.variant, state.downloadedBytes,
                                    state.totalBytes, null, state.checkedAtMillis));
                        } else {
                            // Every other status code is passed on unchanged as the failure code.
                            um.failWith(state, statusCode);
                        }
                    } catch (RuntimeException e) {
                        // Any unexpected failure is reported as a generic download failure.
                        Log.e("UpdateManager", "Download threw", e);
                        // Exceptions other than FetchException are all reported with code 14.
                        um.failWith(state, 14);
                    }
                    return;
                }
        }
    }
}
