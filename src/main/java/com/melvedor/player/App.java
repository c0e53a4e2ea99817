package com.melvedor.player;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.bumptech.glide.CommonUtils;
import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateState;
import com.orhanobut.hawk.Hawk;

import data.AppPrefs;

import app.update.download.UpdateDownloader;
import app.update.download.UpdateTask;

import app.tls.TlsCompat;

import crash.CrashHandler;

import web.WebServer;

import java.io.File;
import java.util.Collections;

import render.RenderView;

import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoViewConfig;
import xyz.doikki.videoplayer.player.VideoViewManager;
import xyz.doikki.videoplayer.render.SurfaceRenderViewFactory;
import xyz.doikki.videoplayer.render.TextureRenderViewFactory;

/**
 * Application entry point.
 *
 * Wires the player configuration, the render view, the crash handler and the
 * pending / automatic update checks.
 */
public class App extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // Initialize Hawk database (SharedPreferences wrapper)
        Hawk.init(this).build();

        // Shared application context
        TlsCompat.appContext = getApplicationContext();

        // Configuration web server, when enabled in the settings
        if (AppPrefs.isWebServerEnabled()) {
            WebServer.start(this);
        }

        // ── Video render view (checked before player factory) ────────────
        // 1 = texture view, anything else = surface view
        int renderMode = AppPrefs.getVideoRenderMode();
        RenderView viewRender;
        if (renderMode == 1) {
            viewRender = TextureRenderViewFactory.create();
        } else {
            viewRender = SurfaceRenderViewFactory.create(); // default
        }

        // ── Aspect ratio ─────────────────────────────────────────────────
        final int scaleMode = AppPrefs.getVideoScaleMode();

        // ── Tunneling mode (from preference) ─────────────────────────────
        final boolean tunneling = Hawk.get("app_video_tunneling", false);

        // Configure the video player
        VideoViewConfig playerConfig = new VideoViewConfig();
        playerConfig.mIsEnableLog = false;
        playerConfig.mEnableOrientation = false;
        playerConfig.mPlayOnMobileNetwork = true;
        playerConfig.mEnableAudioFocus = true;
        playerConfig.mScreenScaleType = 0;
        playerConfig.mPlayerFactory = AndroidMediaPlayerFactory.create();
        // Fallback in case a factory returned null, so the player config always gets a render
        // view.
        if (null == viewRender) {
            viewRender = SurfaceRenderViewFactory.create();
        }
        playerConfig.mRenderViewFactory = viewRender;
        playerConfig.mVideoScaleMode = scaleMode;
        playerConfig.mTunneling = tunneling;
        playerConfig.mAdaptCutout = true;

        VideoViewManager.setConfig(playerConfig);

        // ── Crash handler, chained to the previous default handler ──
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is read before the new one is installed and passed in, so
        // the crash handler chains to it instead of to itself.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previousHandler));

        // Re-arm an update that was downloaded but not installed yet; drop the record when
        // it is no longer newer than the installed version or its APK is gone.
        UpdateManager updateManager = UpdateManager.getInstance();
        // 0 means no pending update is recorded.
        int pendingVersion = Hawk.get("app_update_pending_version", 0);
        if (pendingVersion > 0) {
            PackageInfo installed = CommonUtils.getPackageInfo(this);
            // A missing package info counts as version 0, so any recorded version is then newer.
            // Example: pending 42 with 42 installed is stale.
            boolean staleVersion = pendingVersion <= (installed != null ? installed.versionCode : 0);
            File updateFile = UpdateDownloader.getUpdateFile(this);
            if (!staleVersion && updateFile.isFile()) {
                // Guards against a stored null so the state always gets a string.
                String pendingName = Hawk.get("app_update_pending_name", "");
                updateManager.setState(new UpdateState(
                        6,
                        1,
                        null,
                        pendingVersion,
                        pendingName != null ? pendingName : "",
                        Collections.emptyList(),
                        null,
                        0L,
                        0L,
                        updateFile,
                        0L));
            } else {
                PackageInfo now = CommonUtils.getPackageInfo(this);
                Log.d("UpdateManager", "Dropping a stale pending update (" + pendingVersion
                        + ", installed " + (now != null ? now.versionCode : 0) + ")");
                AppPrefs.put("app_update_pending_version", 0);
                AppPrefs.put("app_update_pending_name", "");
                // Files are deleted only for a stale version; when just the APK is missing, only
                // the record is cleared. The partial download in the same folder is removed too.
                if (staleVersion) {
                    File staleFile = UpdateDownloader.getUpdateFile(this);
                    UpdateDownloader.deleteFile(staleFile);
                    UpdateDownloader.deleteFile(new File(staleFile.getParentFile(), "update.apk.part"));
                }
            }
        }

        // Automatic update check: at most once a day, started 8 seconds after launch.
        if (!AppPrefs.isUpdateAutoCheckEnabled()) {
            Log.d("UpdateManager", "Automatic update check is disabled");
        } else {
            long lastCheck = Hawk.get("app_update_last_check_ms", 0L);
            long now = System.currentTimeMillis();
            // A lastCheck of 0 means never checked, and now < lastCheck (clock set back) also
            // forces a check. 86400000 ms is 24 hours.
            if (lastCheck > 0 && now >= lastCheck && now - lastCheck < 86400000L) {
                Log.d("UpdateManager", "Last update check is still recent");
            } else {
                Context applicationContext = getApplicationContext();
                // Posted to the main handler with an 8000 ms delay, so the check does not run
                // inside onCreate.
                updateManager.mainHandler.postDelayed(
                        new UpdateTask(updateManager, applicationContext, 0),
                        8000L);
            }
        }
    }
}
