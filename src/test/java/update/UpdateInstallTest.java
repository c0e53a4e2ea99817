/*
 * Before each test, a three-byte file is written as the downloaded update and the state is set to
 * ready with matching sizes, so install can start at once. Verdicts are delivered by calling
 * ApkInstaller.installReceiver directly with an intent that carries only EXTRA_STATUS. The main
 * looper is then idled so that whatever the receiver posts reaches the manager.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.update.download.ApkInstaller;

import com.melvedor.player.update.UpdateState;
import com.orhanobut.hawk.Hawk;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Install of a ready update through a PackageInstaller session, and the verdicts coming back. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest extends UpdateTestSupport {

    @Before
    public void readyUpdate() throws Exception {
        try (FileOutputStream out = new FileOutputStream(updateFile())) {
            out.write(new byte[] {1, 2, 3});
        }
        um.state = new UpdateState(6, 1, null, 2, "2.0", Collections.<String>emptyList(), null, 3L, 3L,
                updateFile(), 0L);
    }

    /** Waits for the session commit without running the main thread, so a verdict can be sent first. */
    private void awaitCommit() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        um.executor.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private static Intent verdict(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void sessionSuccessReachesTheManager() throws Exception {
        um.install(app);
        // The state changes to status 7 synchronously inside install, before the session is
        // committed on the executor.
        assertEquals(7, um.state.status);
        awaitCommit();
        // Exactly one session must exist once the commit task has run.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        ApkInstaller.installReceiver.onReceive(app, verdict(PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, um.state.status);
        assertEquals(1, um.state.errorReason);
        // A success clears ApkInstaller.pendingFile, and the state returns to ready with reason 1.
        assertNull(ApkInstaller.pendingFile);
    }

    @Test
    public void failedSessionIsRetriedOnceThroughTheInstallerUi() throws Exception {
        // The host answers a commit with no status extra, which counts as an internal error.
        um.install(app);
        drain();
        // The first failure starts the system installer screen instead of reporting an error, and
        // leaves the state ready with reason 1.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.melvedor.player.fileprovider", view.getData().getAuthority());
        assertEquals(6, um.state.status);
        assertEquals(1, um.state.errorReason);

        // The second attempt finds the retry already used, so it starts no activity and ends in
        // reason 13 with the stored error text.
        um.install(app);
        drain();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(6, um.state.status);
        assertEquals(13, um.state.errorReason);
        assertEquals("The installation failed", Hawk.get("app_update_last_error", ""));
    }

    @Test
    public void conflictIsReportedWithoutRetry() throws Exception {
        um.install(app);
        awaitCommit();
        ApkInstaller.installReceiver.onReceive(app, verdict(PackageInstaller.STATUS_FAILURE_CONFLICT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, um.state.errorReason);
        // A conflict verdict reports reason 8 and, unlike the failed session above, starts no
        // installer activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheStateAsksForIt() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // No drain is needed here: install decides on the permission synchronously, sets status 8
        // and opens no session.
        um.install(app);
        assertEquals(8, um.state.status);
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
