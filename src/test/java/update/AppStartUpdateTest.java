/*
 * Runs App.onCreate against stored Hawk records and update files, then checks the update manager's
 * state. A stored pending version is compared with the installed version 1: a newer one whose apk
 * is present becomes ready again, and anything else has its record cleared. The daily check runs 8
 * s after launch, but only if the last check is over a day old and auto-check is on; the fetch
 * goes through a replaceable source. The crash handler set by onCreate passes crashes on to the
 * handler that was installed before it.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** App.onCreate's update part: re-arm or drop a downloaded update, the daily check, the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class AppStartUpdateTest extends UpdateTestSupport {

    /**
     * versionCode 2 is above the installed version 1, so a fetched check finds an update.
     */
    private static final String MANIFEST = "{\"versionCode\":2,\"versionName\":\"2.0\",\"changelog\":[\"Faster\"],"
            + "\"variants\":[{\"abi\":\"universal\",\"url\":\"https://127.0.0.1:1/app.apk\",\"size\":3,\"sha256\":\"00\"}]}";

    /**
     * Three bytes are enough for the file to exist.
     */
    private void write(java.io.File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
    }

    @Test
    public void downloadedNewerUpdateIsReadyAgainAfterRestart() throws IOException {
        // A newer pending version with its apk present restores the version name and the file; the
        // status is 6 and errorReason is 1.
        write(updateFile());
        Hawk.put("app_update_pending_version", 2);
        Hawk.put("app_update_pending_name", "2.0");
        app.onCreate();
        assertEquals(6, um.state.status);
        assertEquals(1, um.state.errorReason);
        assertEquals("2.0", um.state.availableVersionName);
        assertEquals(updateFile(), um.state.file);
    }

    @Test
    public void staleUpdateIsDroppedWithItsFilesAndAMissingApkOnlyClearsTheRecord() throws IOException {
        // Pending equals installed, so the record is zeroed and both the apk and the partial file
        // are deleted. In the second round there is only a partial file: the record is still
        // cleared, but the partial file is kept.
        write(updateFile());
        write(partialFile());
        Hawk.put("app_update_pending_version", 1); // the installed version
        app.onCreate();
        assertEquals(1, um.state.status);
        assertEquals(0, (int) Hawk.get("app_update_pending_version", -1));
        assertFalse(updateFile().exists());
        assertFalse(partialFile().exists());

        write(partialFile());
        Hawk.put("app_update_pending_version", 3);
        Hawk.put("app_update_pending_name", "3.0");
        app.onCreate();
        assertEquals(1, um.state.status);
        assertEquals(0, (int) Hawk.get("app_update_pending_version", -1));
        assertEquals("", Hawk.get("app_update_pending_name", "x"));
        assertTrue(partialFile().exists());
    }

    @Test
    public void dailyCheckRunsEightSecondsAfterLaunchUnlessOneRanToday() throws InterruptedException {
        AtomicInteger fetches = new AtomicInteger();
        // Replaces the fetch with a counter that returns the fixed manifest.
        um.source = () -> {
            fetches.incrementAndGet();
            return MANIFEST;
        };
        // The last check was one hour ago, so nothing is fetched even after 9 s.
        Hawk.put("app_update_last_check_ms", System.currentTimeMillis() - 3_600_000L);
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        drain();
        assertEquals(0, fetches.get());

        // 25 hours ago is past a day: nothing is fetched at 7.9 s, one fetch happens by 8.1 s, the
        // status becomes 4 and the last-check time is renewed.
        Hawk.put("app_update_last_check_ms", System.currentTimeMillis() - 25 * 3_600_000L);
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        drain();
        assertEquals(0, fetches.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        drain();
        assertEquals(1, fetches.get());
        assertEquals(4, um.state.status);
        assertTrue(System.currentTimeMillis() - Hawk.get("app_update_last_check_ms", 0L) < 60_000L);

        // With auto-check off, even a last check of 0 fetches nothing.
        Hawk.put("app_update_auto_check", false);
        Hawk.put("app_update_last_check_ms", 0L);
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        drain();
        assertEquals(1, fetches.get());
    }

    @Test
    public void crashHandlerHandsTheCrashToThePreviousHandler() {
        // The real handler is saved and restored in finally. The recording handler is set before
        // onCreate, so the app's handler chains to it, and the very same Throwable must arrive.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] seen = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
            app.onCreate();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
