/*
 * Each test sets the manager's manifest source to a lambda, runs one check the way the button
 * does, then asserts on UpdateManager's state, the shown panel's texts and the values kept in
 * Hawk. Only the source changes between tests, so each test pins one outcome of the check: an
 * offer, no offer, or one failure reason for each kind of broken answer.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import app.ui.SettingsPanel;
import app.update.download.HttpStatusException;
import app.update.download.UpdateTask;

import com.melvedor.player.R;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check as the update button runs it (UpdateTask on the manager's worker), against manifest answers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends UpdateTestSupport {

    private static String manifest(int versionCode, String abi) {
        // versionName is the code plus ".0", so manifest(2, ...) yields "2.0", which is the text
        // the offer assertions expect; the single variant's size, 1234, is what um.state.variant
        // must carry.
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0\","
                + "\"changelog\":[\"Faster zapping\",\"Fixes\"],\"variants\":[{\"abi\":\"" + abi + "\",\"minSdk\":21,"
                + "\"url\":\"https://127.0.0.1:1/app.apk\",\"size\":1234,\"sha256\":\"ab\"}]}";
    }

    private void check() throws InterruptedException {
        // The assertions can only see the results after drain: it waits for the executor, then
        // runs the main-thread posts that update the state and the panel.
        um.executor.execute(new UpdateTask(um, app, 2));
        drain();
    }

    @Test
    public void newerBuildIsOfferedWithItsChangelogOnTheShownPanel() throws InterruptedException {
        SettingsPanel panel = new SettingsPanel(app, null);
        panel.show();
        um.source = () -> manifest(2, "universal");
        check();
        assertEquals("Version 2.0 is available", ((TextView) panel.findViewById(R.id.update_status_text)).getText().toString());
        assertTrue(((TextView) panel.findViewById(R.id.update_changelog_text)).getText().toString().contains("• Faster zapping"));
        assertEquals("Download", ((Button) panel.findViewById(R.id.check_update_btn)).getText().toString());
        assertEquals(4, um.state.status);
        assertEquals(1, um.state.errorReason);
        assertEquals("2.0", um.state.availableVersionName);
        assertEquals(2, um.state.changelog.size());
        assertEquals(1234L, um.state.variant.size);
        assertTrue(Hawk.get("app_update_last_check_ms", 0L) > 0);
    }

    @Test
    public void sameVersionIsUpToDate() throws InterruptedException {
        um.source = () -> manifest(1, "universal");
        check();
        assertEquals(3, um.state.status);
    }

    @Test
    public void failuresEndInTheirReason() throws InterruptedException {
        Object[][] cases = {
            {(app.update.download.UpdateSource) () -> { throw new IOException("refused"); }, 2},
            {(app.update.download.UpdateSource) () -> { throw new HttpStatusException("u", 404); }, 3},
            {(app.update.download.UpdateSource) () -> { throw new HttpStatusException("u", 500); }, 4},
            {(app.update.download.UpdateSource) () -> "{\"versionCode\":\"x\"}", 5},
            {(app.update.download.UpdateSource) () -> manifest(2, "mips"), 6},
        };
        // The same manager runs every case without a reset, so each check must set its own reason,
        // starting from the failed state the previous case left.
        for (Object[] c : cases) {
            um.source = (app.update.download.UpdateSource) c[0];
            check();
            assertEquals(9, um.state.status);
            assertEquals((int) (Integer) c[1], um.state.errorReason);
        }
        // This is read after the loop, so it is the text from the last case: the manifest whose
        // only variant is for mips.
        assertEquals("No build of the update fits this device", Hawk.get("app_update_last_error", ""));
    }
}
