/*
 * Every update test class extends this base. Its Before resets the UpdateManager singleton and the
 * static ApkInstaller fields, since both outlive a single test in one JVM, and gives Robolectric's
 * package manager the installed app's signer. Tests then push work through um.executor and call
 * drain to see both the worker's results and what it posted to the main thread.
 */
package update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import app.update.download.ApkInstaller;
import app.update.download.UpdateDownloader;

import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateState;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared set-up: the app's UpdateManager back to idle, and the host's package answers. */
abstract class UpdateTestSupport {
    static final String PKG = "com.melvedor.player";
    /**
     * This is the installed app's signer; an archive registered with it counts as signed by the
     * same key.
     */
    static final Signature APP_KEY = new Signature(new byte[] {1, 2, 3, 4});

    Application app;
    UpdateManager um;

    @Before
    public void resetManager() {
        app = RuntimeEnvironment.getApplication();
        um = UpdateManager.getInstance();
        // Drop the automatic check App.onCreate posted, so no test reaches out for github.com.
        um.mainHandler.removeCallbacksAndMessages(null);
        um.state = new UpdateState(1, 1, null, null, 0L, 0L, null, 0L);
        um.installWhenVerified = false;
        um.cancelled.set(false);
        um.listeners.clear();
        ApkInstaller.pendingFile = null;
        ApkInstaller.installListener = null;
        ApkInstaller.retryAttempted = false;
        ApkInstaller.installState = 1;
        // This edits the installed package entry in place, so the app reports APP_KEY as its
        // signer for every test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).signatures = new Signature[] {APP_KEY};
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The host's answer for the downloaded archive: package, version and signer. */
    void registerArchive(String packageName, int versionCode, Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.versionCode = versionCode;
        archive.signatures = new Signature[] {signer};
        // The answer is keyed by the update file's path, so a later call replaces it for the same
        // file; rejectedApkIsDeletedAndNeverReady relies on this when it registers twice.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(updateFile().getPath(), archive);
    }

    File updateFile() {
        return UpdateDownloader.getUpdateFile(app);
    }

    File partialFile() {
        return new File(updateFile().getParentFile(), "update.apk.part");
    }

    /** Waits for the manager's worker to finish its queue, then runs what it posted to the main thread. */
    void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        um.executor.execute(done::countDown);
        // A worker that is stuck for 30 s fails the test here instead of hanging the run.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
