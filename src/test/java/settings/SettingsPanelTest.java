/*
 * Drives the settings panel of a fully started MainActivity under Robolectric and reads each
 * written value back through Hawk or AppPrefs. setUp shows the panel and drains the main looper so
 * the panel is laid out before any click. click() idles the looper after each click so work the
 * handler posts has run before the asserts. The file tests check both the stored path and the copy
 * on disk. tearDown stops the static WebServer after every test.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import app.ui.SettingsPanel;

import com.melvedor.player.R;
import com.melvedor.player.ui.MainActivity;
import com.orhanobut.hawk.Hawk;

import data.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import web.WebServer;

/** The settings panel of the running MainActivity: its buttons, toggles and groups write their keys. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {
    private MainActivity activity;
    private SettingsPanel panel;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so settingsPanel is built
        // before it is read on the next line.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        panel = activity.settingsPanel;
        panel.show();
        // Runs whatever show() posted, so the panel is visible and laid out when the first test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails between the two toggle clicks, so the port is not left bound
        // for the next test.
        WebServer.stop();
    }

    /**
     * Looks the view up inside the panel by id and idles afterwards, so handlers that post their
     * work are finished before the caller asserts.
     */
    private void click(int id) {
        panel.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveButtonsStoreTheTrimmedUrls() {
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.m3uUrlInput.setText("  http://lists.example/tv.m3u ");
        click(R.id.save_m3u_btn);
        assertEquals("http://lists.example/tv.m3u", Hawk.get("app_m3u_url", ""));
        panel.epgUrlInput.setText(" http://epg.example/guide.xml");
        click(R.id.save_epg_btn);
        assertEquals("http://epg.example/guide.xml", Hawk.get("app_epg_url", ""));
    }

    @Test
    public void togglesAndGroupsWriteTheirKeys() {
        // Each toggle is clicked once from its starting state. The Hawk defaults in the asserts
        // below are the opposite of the expected values, so an assert passes only if the click
        // really wrote the key.
        panel.mergeSameNameToggle.performClick();
        panel.catchupBadgeToggle.performClick();
        panel.epgDisplayToggle.performClick();
        panel.videoTunnelingToggle.performClick();
        panel.updateAutoCheckToggle.performClick();
        assertFalse(Hawk.get("app_merge_same_name_channels", Boolean.TRUE));
        assertFalse(AppPrefs.isCatchupBadgeEnabled());
        assertFalse(Hawk.get("app_epg_display_enabled", Boolean.TRUE));
        assertTrue(Hawk.get("app_video_tunneling", Boolean.FALSE));
        assertFalse(AppPrefs.isUpdateAutoCheckEnabled());

        // check() fires the group's change listener; idling runs any posted save. The expected
        // stored values are semi 1, user "user", texture 1 and software 2.
        panel.sidebarOpacityGroup.check(R.id.sidebar_opacity_semi);
        panel.epgPreferenceGroup.check(R.id.epg_preference_user);
        panel.videoRenderModeGroup.check(R.id.video_render_texture);
        panel.videoDecodeModeGroup.check(R.id.video_decode_software);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppPrefs.getSidebarOpacity());
        assertEquals("user", AppPrefs.getEpgPreference());
        assertEquals(1, AppPrefs.getVideoRenderMode());
        assertEquals(2, AppPrefs.getVideoDecodeMode());
    }

    @Test
    public void webServerToggleStartsAndStopsTheServer() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the probe is closed when the try ends, so the web
        // server can bind the same port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Stored before the toggle is clicked, so the server is started on this port and the
        // address text shows ":" plus the port.
        Hawk.put("app_web_server_port", port);
        panel.webServerToggle.performClick();
        assertTrue(AppPrefs.isWebServerEnabled());
        assertTrue(panel.webServerAddress.getText().toString().contains(":" + port));
        // A connect that does not throw proves something is listening on the port.
        new Socket("127.0.0.1", port).close();

        panel.webServerToggle.performClick();
        assertFalse(AppPrefs.isWebServerEnabled());
        assertEquals("", panel.webServerAddress.getText().toString());
        // After the second click a connect must be refused with an IOException; reaching the throw
        // means the port still accepts connections.
        try {
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("the server still listens");
        } catch (IOException expected) {
            // refused: stopped
        }
    }

    @Test
    public void scannedFileIsImportedAndClearRemovesIt() throws Exception {
        // The file is placed in the app's playlist folder, where the scan button looks for files.
        File dropped = new File(com.bumptech.glide.AppHelpers.getPlaylistFolder(activity), "tv.m3u");
        Files.write(dropped.toPath(), "#EXTM3U\n#EXTINF:-1,One\nhttp://s/1\n".getBytes(StandardCharsets.UTF_8));
        click(R.id.scan_m3u_file_btn);
        // The scan opens a chooser dialog of the files it found; item 0 is the one file written
        // above.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The import stores a copy named local.m3u rather than the dropped file's own path, and
        // its bytes must match the dropped file exactly.
        File imported = new File(AppPrefs.getM3uFilePath());
        assertEquals("local.m3u", imported.getName());
        assertEquals(new String(Files.readAllBytes(dropped.toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(imported.toPath()), StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.m3u_file_selected, "local.m3u"), panel.m3uFilePathText.getText().toString());

        // Clearing deletes the copy, resets the stored path to "" and switches the label to the
        // none string.
        click(R.id.clear_m3u_file_btn);
        assertFalse(imported.exists());
        assertEquals("", AppPrefs.getM3uFilePath());
        assertEquals(activity.getString(R.string.m3u_file_none), panel.m3uFilePathText.getText().toString());
    }

    @Test
    public void importOverEightMebibytesIsRefusedAndKeepsTheCurrentCopy() throws Exception {
        // A small first import creates the current copy; errorMessageRes 0 means no error was set.
        String path = panel.saveLocalPlaylist(new ByteArrayInputStream("#EXTM3U\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, panel.errorMessageRes);

        // 8 * 1024 * 1024 + 1 = 8,388,609 bytes, one byte over 8 MiB: the save returns null and
        // sets the too-large message. The earlier copy must keep its content, and no file named
        // path + ".part" may be left behind.
        assertNull(panel.saveLocalPlaylist(new ByteArrayInputStream(new byte[8 * 1024 * 1024 + 1])));
        assertEquals(R.string.m3u_file_too_large, panel.errorMessageRes);
        assertEquals("#EXTM3U\n", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(path + ".part").exists());
    }
}
