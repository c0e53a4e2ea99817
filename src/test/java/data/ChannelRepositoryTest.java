/*
 * Tests ChannelRepository from raw playlist text up to a running MainActivity. parse turns M3U
 * text into channels and collects the header's guide URLs, merging entries that share a name when
 * asked to. The other tests load through a local HttpServer or an imported file on a background
 * thread; waitForLoad polls the repository's loading flag and then idles the main looper, so
 * results posted there land before the assertions. Preference writes through AppPrefs both choose
 * the source and, for the merge toggle, trigger a reload.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvedor.player.model.Channel;
import com.melvedor.player.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import navigation.ChannelNavigator;

@RunWith(RobolectricTestRunner.class)
public class ChannelRepositoryTest {
    /**
     * Starts with a byte-order mark and mixes CRLF and LF endings; it holds a junk line, an EXTINF
     * without a name comma whose URL is dropped, a second entry named Two in another group, and a
     * last line with no newline.
     */
    static final String PLAYLIST = "\uFEFF#EXTM3U x-tvg-url=\"http://127.0.0.1/a.xml,http://127.0.0.1/b.xml\"\r\n"
            + "#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"http://127.0.0.1/1.png\" group-title=\"News\",News, One\r\n"
            + "http://127.0.0.1/1|User-Agent=UA&Referer=R\r\n"
            + "this line is junk\n"
            + "#EXTINF:-1 group-title=\"Sport\" catchup=\"append\" catchup-source=\"?utc={utc}\" catchup-replace=\"a,b\",Two\n"
            + "#EXTVLCOPT:http-user-agent=VLC\n"
            + "http://127.0.0.1/2\n"
            + "#EXTINF:-1 group-title=\"Sport\" no name comma\n"
            + "http://127.0.0.1/orphan\n"
            + "#EXTINF:-1 group-title=\"News\",Two\n"
            + "http://127.0.0.1/2b";

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void parsesEntriesAndMergesSameNames() {
        List<String> epg = new ArrayList<>();
        // With merging on, the x-tvg-url header's comma-separated URLs land in epg, in header
        // order.
        List<Channel> list = ChannelRepository.parse(PLAYLIST, true, epg);
        assertEquals(Arrays.asList("http://127.0.0.1/a.xml", "http://127.0.0.1/b.xml"), epg);
        assertEquals(2, list.size());
        Channel one = list.get(0);
        // The name is everything after the comma that ends the attributes, so a comma inside the
        // name stays.
        assertEquals("News, One", one.name);
        assertEquals("News", one.group);
        assertEquals("http://127.0.0.1/1.png", one.logo);
        assertEquals("n1", one.tvgId);
        // The text after '|' in the URL line is split on '&' into headers and left out of the URL.
        assertEquals("http://127.0.0.1/1", one.url());
        assertEquals("UA", one.headers.get("User-Agent"));
        assertEquals("R", one.headers.get("Referer"));
        assertFalse(one.hasCatchup());
        Channel two = list.get(1);
        assertEquals("Sport", two.group);
        // The EXTVLCOPT line before the URL supplies the User-Agent header.
        assertEquals("VLC", two.headers.get("User-Agent"));
        assertTrue(two.hasCatchup());
        assertEquals("append", two.catchupType);
        assertEquals("?utc={utc}", two.catchupSource);
        assertEquals("a,b", two.catchupReplace);
        assertEquals("http://127.0.0.1/2", two.url());
        // The later Two from News is merged into this channel as an extra URL; group, catchup
        // settings and first URL stay those of the first occurrence.
        assertTrue(two.hasUrl("http://127.0.0.1/2b"));
        // The orphan URL follows the EXTINF with no name comma, so no channel takes it.
        assertFalse(two.hasUrl("http://127.0.0.1/orphan"));

        // With merging off, the second Two stays a separate third channel with its own group and
        // no catchup.
        list = ChannelRepository.parse(PLAYLIST, false, new ArrayList<>());
        assertEquals(3, list.size());
        assertEquals("Two", list.get(2).name);
        assertEquals("News", list.get(2).group);
        assertFalse(list.get(2).hasCatchup());
    }

    @Test
    public void loadsFromUrlIntoMainActivityAndReloadsOnMergeToggle() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = PLAYLIST.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AppPrefs.put("app_m3u_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitForLoad(activity.playlist);
        assertEquals(2, activity.playlist.channels.size());
        ChannelNavigator nav = activity.navigator;
        // Group 0 lists every channel, and groups 2 and 3 hold the News and Sport channels by
        // index.
        assertEquals(4, nav.groups.size());
        assertEquals(2, nav.getGroup(0).channelIndices.size());
        assertEquals("News", nav.getGroup(2).name);
        assertEquals(Arrays.asList(0), nav.getGroup(2).channelIndices);
        assertEquals(Arrays.asList(1), nav.getGroup(3).channelIndices);
        // Loading also stores the playlist header's guide URLs for later lookups.
        assertEquals(Arrays.asList("http://127.0.0.1/a.xml", "http://127.0.0.1/b.xml"), AppPrefs.getM3uEmbeddedEpgUrls());

        // The toggle's write reaches the activity, which reloads the playlist.
        AppPrefs.put("app_merge_same_name_channels", false);
        // The subscriber notification posts to the main looper, so idling is needed before the
        // reload starts.
        shadowOf(Looper.getMainLooper()).idle();
        waitForLoad(activity.playlist);
        assertEquals(3, activity.playlist.channels.size());
        assertEquals(3, activity.navigator.getGroup(0).channelIndices.size());
        // Unmerged, the News group holds channel 0 and the separate Two at index 2.
        assertEquals(Arrays.asList(0, 2), activity.navigator.getGroup(2).channelIndices);
        controller.destroy();
    }

    @Test
    public void importedFileWinsAndFailedLoadKeepsTheList() throws Exception {
        File file = File.createTempFile("local", ".m3u");
        Files.write(file.toPath(), "#EXTM3U\n#EXTINF:-1,Solo\nhttp://127.0.0.1/solo".getBytes(StandardCharsets.UTF_8));
        int closedPort;
        // The socket is closed at once, so nothing listens on that port and a request to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppPrefs.put("app_m3u_url", "http://127.0.0.1:" + closedPort + "/list.m3u");
        AppPrefs.put("app_m3u_file_path", file.getAbsolutePath());
        ChannelRepository repo = new ChannelRepository();
        // With both a file path and a URL set, the imported file is read and the URL is not used.
        repo.reload();
        waitForLoad(repo);
        assertEquals("Solo", repo.getChannel(0).name);
        // An index past the end gives null rather than an exception.
        assertNull(repo.getChannel(1));

        // Without the file the URL is used; nothing listens there, so the list stays.
        AppPrefs.put("app_m3u_file_path", "");
        repo.reload();
        waitForLoad(repo);
        // The failed load leaves the earlier list in place.
        assertEquals(1, repo.channels.size());
    }

    static void waitForLoad(ChannelRepository repo) throws InterruptedException {
        // Gives up after 10 seconds, so a load that never finishes fails the following assertions
        // instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
        } while (repo.loading.get() && System.currentTimeMillis() < end);
        // Results are posted to the main looper, so they reach the repository only when it is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
