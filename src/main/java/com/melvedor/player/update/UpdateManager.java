/*
 * Drives the app's self-update as a process-wide singleton whose volatile state is the single
 * record of progress. checkForUpdate fetches and parses the manifest and compares it with the
 * installed versionCode. download queues the offered variant on the single update thread. install
 * hands the downloaded file to ApkInstaller. Each step reads the current state, so the calls must
 * follow that order. Every transition goes through setState, which posts a refresh for the
 * listeners to the main thread.
 */
package com.melvedor.player.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.dispatch.DispatchRunnable;
import app.ui.ActionRunnable;
import app.update.download.ApkInstaller;
import app.update.download.HttpStatusException;
import app.update.download.InstallResultHandler;
import app.update.download.UpdateDownloader;
import app.update.download.UpdateFetcher;
import app.update.download.UpdateSource;
import app.update.download.ViewBackHandler;

import com.bumptech.glide.CommonUtils;
import com.orhanobut.hawk.Hawk;

import org.json.JSONException;

import results.ResultCodes;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the self-update: check the manifest, download and verify the APK, install it. Work runs on
 * one background thread; every state change is handed to the listeners on the main thread.
 */
public final class UpdateManager {

    private static final String TAG = "UpdateManager";

    /** DispatchRunnable kind outside its own cases: its default branch refreshes the listeners. */
    private static final int KIND_STATE_CHANGED = 17;

    /**
     * Created lazily and guarded by the synchronized getInstance, so all callers share one state
     * and one executor.
     */
    private static UpdateManager instance;

    /**
     * Starts with no manifest or variant, so download refuses to run until a check has published
     * an offer.
     */
    public volatile UpdateState state = new UpdateState(1, 1, null, null, 0L, 0L, null, 0L);
    /**
     * Having one thread means check, download and install work never overlap. Daemon status keeps
     * this thread from holding the process open.
     */
    public final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "update");
        thread.setDaemon(true);
        return thread;
    });
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed from any thread while the main thread is
     * iterating over them.
     */
    public final CopyOnWriteArrayList<ViewBackHandler> listeners = new CopyOnWriteArrayList<>();
    /**
     * Both collaborators are volatile so that a replacement is seen by the update thread.
     */
    public volatile UpdateDownloader downloader = new UpdateDownloader();
    public volatile UpdateSource source = new UpdateFetcher();
    /** Set to stop a running download; the partial file is kept for a resume. */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /** Install as soon as the running download is verified. */
    public volatile boolean installWhenVerified;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /** Callable from any thread. */
    public void setState(UpdateState newState) {
        // The state is written before the post, so the dispatch on the main thread reads the new
        // value.
        state = newState;
        mainHandler.post(new DispatchRunnable(this, KIND_STATE_CHANGED, null));
    }

    /** Ends the flow in the error state with the given reason, keeping what base knew. */
    public void failWith(UpdateState base, int reason) {
        Log.w(TAG, "Update failed: " + ResultCodes.statusLabel(reason));
        // Hawk keeps the message across restarts. The error state drops the file reference and
        // keeps everything else from base.
        Hawk.put("app_update_last_error", ResultCodes.statusMessage(reason));
        setState(new UpdateState(9, reason, base.manifest, base.availableVersionCode, base.availableVersionName,
                base.changelog, base.variant, base.downloadedBytes, base.totalBytes, null, base.checkedAtMillis));
    }

    /** Fetches and reads the manifest and offers a newer build. Runs on the executor. */
    public void checkForUpdate(Context context) {
        // Reads the state once so that the guard and the later copies all use the same snapshot.
        UpdateState current = state;
        // A downloaded update stays ready (the daily check after a restart must not drop it).
        if (current.status >= 5 && current.status <= 7) {
            Log.d(TAG, "Not checking while a download, a ready update or an install is pending");
            return;
        }
        // Keeps the previous checkedAtMillis, so a failed check leaves the old time in the state
        // even though recordCheck stores the new one.
        UpdateState checking = new UpdateState(2, 1, null, null, 0L, 0L, null, current.checkedAtMillis);
        setState(checking);
        String json;
        try {
            json = source.fetch();
        } catch (HttpStatusException e) {
            recordCheck();
            // An HTTP 404 maps to reason 3, any other HTTP status to 4, and an I/O error to 2. A
            // RuntimeException skips recordCheck, so a crash does not count as a check.
            failWith(checking, e.statusCode == 404 ? 3 : 4);
            return;
        } catch (IOException e) {
            recordCheck();
            failWith(checking, 2);
            return;
        } catch (RuntimeException e) {
            Log.e(TAG, "Update check threw", e);
            failWith(checking, 14);
            return;
        }
        long now = recordCheck();
        UpdateManifest manifest;
        try {
            manifest = UpdateManifest.parse(json);
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable update manifest: " + e.getMessage());
            failWith(checking, 5);
            return;
        }
        PackageInfo installed = CommonUtils.getPackageInfo(context);
        // Missing package info yields 0, so any manifest above 0 is offered. For example, with 42
        // installed, a manifest of 42 is up to date and 43 is offered.
        int installedCode = installed != null ? installed.versionCode : 0;
        if (manifest.versionCode <= installedCode) {
            Log.i(TAG, "Up to date (" + installedCode + ", latest " + manifest.versionCode + ")");
            setState(new UpdateState(3, 1, manifest, null, 0L, 0L, null, now));
            return;
        }
        UpdateManifest.Variant variant = manifest.pickVariant();
        if (variant == null) {
            // The error keeps the manifest so listeners can still show the new version even when
            // no variant fits.
            failWith(new UpdateState(4, 1, manifest, null, 0L, 0L, null, now), 6);
            return;
        }
        Log.i(TAG, "Update available: " + manifest.versionName + " (" + manifest.versionCode + ")");
        // totalBytes comes from the variant's declared size, and progress is measured against it.
        setState(new UpdateState(4, 1, manifest, variant, 0L, variant.size, null, now));
    }

    private static long recordCheck() {
        long now = System.currentTimeMillis();
        Hawk.put("app_update_last_check_ms", now);
        return now;
    }

    /** Downloads the offered build; progress, verdict and result arrive as state changes. */
    public void download(Context context) {
        UpdateState offered = state;
        // The up-to-date state carries a manifest but a null variant, so download only proceeds
        // after an offer.
        if (offered.manifest == null || offered.variant == null) {
            Log.w(TAG, "No update to download");
            return;
        }
        // Cleared before each run so that an earlier cancel does not stop the new download.
        cancelled.set(false);
        // Set before the work starts: the downloader reports progress only in this state.
        setState(new UpdateState(5, 1, offered.manifest, offered.variant, 0L, offered.variant.size, null,
                offered.checkedAtMillis));
        // The application context keeps the queued work from holding on to the caller's Activity.
        executor.execute(new ActionRunnable(this, context.getApplicationContext(), offered.variant,
                offered.manifest.versionCode, 1));
    }

    /**
     * Hands the verified APK to a PackageInstaller session; the verdict comes back through
     * InstallResultHandler. Without the install permission the state asks for it instead.
     */
    public void install(Context context) {
        final UpdateState ready = state;
        final File file = ready.file;
        final Context appContext = context.getApplicationContext();
        // Reason 10 is used when the state has no file or the file was removed after download.
        if (file == null || !file.isFile()) {
            Log.w(TAG, "No downloaded update to install: " + file);
            failWith(ready, 10);
            return;
        }
        if (!ApkInstaller.isInstallPermissionGranted(appContext)) {
            // Returns in the permission-request state. The caller must call install again once the
            // permission is granted.
            setState(ready.withStatus(8, 1));
            return;
        }
        final UpdateState installing = ready.withStatus(7, 1);
        setState(installing);
        // The static fields are set before queueing, so the session result can reach the handler
        // and the file.
        ApkInstaller.pendingFile = file;
        ApkInstaller.installListener = new InstallResultHandler(this);
        executor.execute(() -> {
            try {
                ApkInstaller.installApk(appContext, file);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Session install failed; opening the installer", e);
                // The session path is abandoned here, so its static hooks are cleared before
                // falling back to the installer activity. If that activity starts, the state stays
                // at status 7 with code 1. Otherwise code 13 is stored and shown.
                ApkInstaller.installListener = null;
                ApkInstaller.pendingFile = null;
                if (ApkInstaller.startInstallActivity(appContext, file)) {
                    setState(installing.withErrorCode(1));
                } else {
                    Hawk.put("app_update_last_error", ResultCodes.statusMessage(13));
                    setState(installing.withErrorCode(13));
                }
            }
        });
    }
}
