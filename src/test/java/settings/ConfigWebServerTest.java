/*
 * Drives the configuration WebServer over raw sockets on 127.0.0.1. setUp finds a free port,
 * stores it in Hawk before starting the server, and subscribes to AppPrefs so tests can see which
 * keys change. exchange writes the raw request bytes and reads until the server closes the
 * connection; request builds an HTTP/1.1 head with optional Content-Type and Origin and always a
 * Content-Length, and post sends a form with the server's own address as origin. Tests then check
 * stored settings, upload handling, hand-over to UpdateManager and the error statuses.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.update.download.UpdateSource;

import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateState;
import com.orhanobut.hawk.Hawk;

import data.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import web.WebServer;

/** The configuration web server over real sockets on 127.0.0.1, as a browser or curl reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigWebServerTest {
    private static final String FORM = "application/x-www-form-urlencoded";

    private Context context;
    private int port;
    private final List<String> changedKeys = new CopyOnWriteArrayList<>();
    private final Consumer<String> subscriber = changedKeys::add;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The probe only finds a free port number; it is closed before the server binds that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Stored before start so the server listens on the probed port.
        Hawk.put("app_web_server_port", port);
        AppPrefs.subscribers.add(subscriber);
        WebServer.start(context);
    }

    @After
    public void tearDown() {
        WebServer.stop();
        // The subscriber list is static, so it is removed here to keep later tests from collecting
        // keys.
        AppPrefs.subscribers.remove(subscriber);
    }

    /** Sends raw request bytes and returns the whole answer (status line, headers, body). */
    private String exchange(byte[] request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A server that leaves the connection open makes the read fail after 10 seconds
            // instead of hanging the test.
            socket.setSoTimeout(10000);
            OutputStream output = socket.getOutputStream();
            output.write(request);
            output.flush();
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reading to end of stream relies on the server closing the connection after each
            // response.
            while ((read = input.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            return answer.toString("UTF-8");
        }
    }

    private String request(String method, String path, String contentType, String origin, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (origin != null) {
            head.append("Origin: ").append(origin).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The head is ASCII, so ISO-8859-1 writes one byte per character; the body bytes follow
        // unchanged.
        all.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        all.write(body);
        return exchange(all.toByteArray());
    }

    private String post(String path, String form) throws IOException {
        // An Origin equal to the server's own address is accepted; a different origin gets 403, as
        // the last test shows.
        return request("POST", path, FORM, "http://127.0.0.1:" + port, form.getBytes(StandardCharsets.UTF_8));
    }

    private static String body(String answer) {
        // The body starts after the first blank line, which ends the headers.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void indexPageHasAFormForEachSetting() throws Exception {
        String answer = request("GET", "/", null, null, new byte[0]);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
        assertTrue(answer.contains("Content-Type: text/html; charset=utf-8"));
        for (String route : new String[]{"m3u-url", "m3u-file-upload", "m3u-file-clear", "epg-url", "epg-preference",
                "display", "channels", "playback", "update-settings", "update-check", "update-install"}) {
            assertTrue(route, body(answer).contains("action=\"/config/" + route + "\""));
        }
    }

    @Test
    public void configJsonShowsStoredSettings() throws Exception {
        Hawk.put("app_m3u_url", "http://lists.example/tv.m3u");
        AppPrefs.put("app_sidebar_opacity", 2);
        // The query string does not change which route answers.
        String answer = request("GET", "/config/get?x=1", null, null, new byte[0]);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
        JSONObject json = new JSONObject(body(answer));
        assertEquals("http://lists.example/tv.m3u", json.getString("m3u_url"));
        assertEquals(2, json.getJSONObject("display").getInt("sidebar_opacity"));
        // merge_same_name was never set here, so true is its default.
        assertTrue(json.getJSONObject("channels").getBoolean("merge_same_name"));
    }

    @Test
    public void settersWriteThePanelsKeysAndTellSubscribers() throws Exception {
        // "+" decodes to a space that is then trimmed, and the encoded "&" stays inside the value
        // instead of splitting it into a new field.
        String answer = post("/config/m3u-url", "url=+http%3A%2F%2Fhost%2Flist.m3u%3Fa%3D1%26b%3D2+");
        assertEquals("{\"ok\":true}", body(answer));
        assertEquals("http://host/list.m3u?a=1&b=2", Hawk.get("app_m3u_url", ""));
        assertTrue(changedKeys.contains("app_m3u_url"));

        // A checkbox left out of a form means off; a radio left out keeps the stored value.
        AppPrefs.put("app_video_decode_mode", 2);
        // render_mode is stored and tunneling=1 turns on; decode mode, absent from the form, keeps
        // its stored 2.
        assertEquals("{\"ok\":true}", body(post("/config/playback", "render_mode=1&tunneling=1")));
        assertEquals(1, AppPrefs.getVideoRenderMode());
        assertEquals(2, AppPrefs.getVideoDecodeMode());
        assertTrue(Hawk.get("app_video_tunneling", Boolean.FALSE));
        // merge_same_name is absent, so it is stored as false, while catchup_badge=1 stores true.
        post("/config/channels", "catchup_badge=1");
        assertFalse(Hawk.get("app_merge_same_name_channels", Boolean.TRUE));
        assertTrue(AppPrefs.isCatchupBadgeEnabled());

        // A preference outside the accepted set is refused with ok false, and the stored value
        // stays "auto".
        JSONObject refused = new JSONObject(body(post("/config/epg-preference", "preference=xml")));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("auto", AppPrefs.getEpgPreference());
        // 7 is refused for sidebar_opacity, while 2 was accepted through AppPrefs above.
        refused = new JSONObject(body(post("/config/display", "sidebar_opacity=7")));
        assertFalse(refused.getBoolean("ok"));
    }

    @Test
    public void multipartUploadImportsThePlaylistAndClearRemovesIt() throws Exception {
        // The non-ASCII name checks that the file's bytes are kept as UTF-8.
        String playlist = "#EXTM3U\n#EXTINF:-1,Café\nhttp://stream.example/1\n";
        // The "note" field is ignored; only the part named "file" becomes the playlist, and the
        // CRLF before the closing boundary is not part of its content.
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nignored\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"tv.m3u\"\r\n"
                + "Content-Type: audio/x-mpegurl\r\n\r\n" + playlist + "\r\n--XyZ--\r\n";
        String answer = request("POST", "/config/m3u-file-upload", "multipart/form-data; boundary=XyZ",
                null, multipart.getBytes(StandardCharsets.UTF_8));
        assertTrue(body(answer), new JSONObject(body(answer)).getBoolean("ok"));
        File imported = new File(AppPrefs.getM3uFilePath());
        // The upload is written to playlists/local.m3u under the app's files directory, and that
        // path is stored.
        assertEquals(new File(new File(context.getFilesDir(), "playlists"), "local.m3u"), imported);
        assertEquals(playlist, new String(Files.readAllBytes(imported.toPath()), StandardCharsets.UTF_8));
        assertTrue(changedKeys.contains("app_m3u_file_path"));

        // An empty form clears the playlist: the file is deleted and the stored path becomes
        // empty.
        assertEquals("{\"ok\":true}", body(post("/config/m3u-file-clear", "")));
        assertFalse(imported.exists());
        assertEquals("", AppPrefs.getM3uFilePath());
    }

    @Test
    public void oversizedUploadKeepsTheCurrentPlaylist() throws Exception {
        File current = new File(new File(context.getFilesDir(), "playlists"), "local.m3u");
        current.getParentFile().mkdirs();
        Files.write(current.toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        // File content one byte over 8 MiB is refused, and the existing local.m3u must stay as it
        // was.
        byte[] big = new byte[8 * 1024 * 1024 + 1];
        String head = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"big.m3u\"\r\n\r\n";
        ByteArrayOutputStream multipart = new ByteArrayOutputStream();
        multipart.write(head.getBytes(StandardCharsets.ISO_8859_1));
        multipart.write(big);
        multipart.write("\r\n--B--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        String answer = request("POST", "/config/m3u-file-upload", "multipart/form-data; boundary=B", null,
                multipart.toByteArray());
        assertFalse(new JSONObject(body(answer)).getBoolean("ok"));
        assertEquals("#EXTM3U\n", new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void updateCheckHandsOnToTheUpdateManager() throws Exception {
        UpdateManager manager = UpdateManager.getInstance();
        // UpdateManager is a singleton, so its state is reset to a known value before the check.
        manager.state = new UpdateState(1, 1, null, null, 0L, 0L, null, 0L);
        UpdateSource original = manager.source;
        // A source that always throws makes every check fail without network access.
        manager.source = () -> {
            throw new IOException("offline");
        };
        try {
            String answer = post("/config/update-check", "");
            assertTrue(new JSONObject(body(answer)).getBoolean("ok"));
            long deadline = System.currentTimeMillis() + 10000;
            UpdateState state = manager.state;
            // The check runs after the ok answer is sent, so the state is polled every 20 ms for
            // up to 10 seconds.
            while ((state.status != 9 || state.errorReason != 2) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                state = manager.state;
            }
            assertEquals(9, state.status);
            assertEquals(2, state.errorReason);
            JSONObject json = new JSONObject(body(request("GET", "/config/get", null, null, new byte[0])));
            // /config/get reports the same update status the manager now holds.
            assertEquals(9, json.getJSONObject("update").getInt("status"));
        } finally {
            // The real source is restored so the singleton does not leak the failing one into
            // other tests.
            manager.source = original;
        }
    }

    @Test
    public void refusedRequestsGetTheirStatus() throws Exception {
        // A JSON body on a form route gets 415.
        String json = request("POST", "/config/m3u-url", "application/json", null,
                "{\"url\":\"http://x\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(json, json.startsWith("HTTP/1.1 415 "));
        // A multipart body is only taken by the upload route.
        assertTrue(request("POST", "/config/m3u-url", "multipart/form-data; boundary=a", null, new byte[0])
                .startsWith("HTTP/1.1 415 "));
        // A missing Content-Type is refused with 415 as well.
        assertTrue(request("POST", "/config/m3u-url", null, null, new byte[0]).startsWith("HTTP/1.1 415 "));
        // A different origin gets 403, and nothing is stored.
        String foreign = request("POST", "/config/m3u-url", FORM, "http://evil.example", "url=x".getBytes(StandardCharsets.UTF_8));
        assertTrue(foreign, foreign.startsWith("HTTP/1.1 403 "));
        assertEquals("", Hawk.get("app_m3u_url", ""));
        assertTrue(request("GET", "/nothing", null, null, new byte[0]).startsWith("HTTP/1.1 404 "));
        // A GET on a POST-only route answers 404.
        assertTrue(request("GET", "/config/m3u-url", null, null, new byte[0]).startsWith("HTTP/1.1 404 "));
        // A first line that is not a request line gets 400.
        String garbage = exchange("HELLO\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(garbage, garbage.startsWith("HTTP/1.1 400 Bad Request"));
        // A non-numeric Content-Length gets 400.
        String badLength = exchange(("POST /config/m3u-url HTTP/1.1\r\nContent-Length: ten\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(badLength.startsWith("HTTP/1.1 400 "));
        // No body is sent, so the 413 comes from the declared length alone.
        String tooBig = exchange(("POST /config/m3u-file-upload HTTP/1.1\r\nContent-Length: 99999999\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(tooBig.startsWith("HTTP/1.1 413 "));
    }
}
