/*
 * Exercises EpgManager against a local HttpServer whose handler counts requests in hits, answers
 * with the shared status and body, and puts the raw query in place of "{query}". Each test stores
 * a source URL in Hawk, lets AppPrefs choose the URLs, gives the manager a fixed channel list and
 * calls requestEpg or requestGuide. drain then waits for the manager's background work and runs
 * pending main-looper tasks, so assertions see the delivered results. guide() builds an XMLTV
 * document whose times are all relative to now, each written in its own zone offset.
 */
package epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;
import com.orhanobut.hawk.Hawk;
import com.sun.net.httpserver.HttpServer;

import data.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EpgManagerTest {
    static final long MIN = 60_000L;
    static final long HOUR = 60 * MIN;

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Truncated to whole seconds because xmltvTime writes second precision; parsed start times
     * then compare equal to values computed from now.
     */
    final long now = System.currentTimeMillis() / 1000 * 1000;
    /**
     * news has no tvg id, yet the assertions expect it to get the programmes of channel n1, whose
     * display name is NEWS-ONE; sport is matched through its id sport.id.
     */
    final Channel news = channel("News One", null);
    final Channel sport = channel("Sport HD", "sport.id");
    final List<Channel> channels = Arrays.asList(news, sport);
    HttpServer server;
    /**
     * volatile because the handler reads these on the server's thread while tests change them on
     * their own.
     */
    volatile int status = 200;
    volatile String body = "";
    final AtomicInteger hits = new AtomicInteger();
    String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // getRawQuery returns null when there is no query, which String.valueOf turns into the
            // text "null".
            String text = body.replace("{query}", String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // An empty body gives length 0, which HttpServer treats as chunked; closing the
            // exchange still ends the response.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static Channel channel(String name, String tvgId) {
        return new Channel(name, "http://stream/" + name, null, "", tvgId, null, new HashMap<>(), null, null, null);
    }

    static String xmltvTime(long ms, String zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // A zone such as "+0200" becomes "GMT+02:00", so the digits are the local wall time at
        // that offset.
        f.setTimeZone(TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + zone.substring(3)));
        return f.format(new Date(ms)) + " " + zone;
    }

    static String programme(String channel, long start, long stop, String zone, String title) {
        return "<programme start=\"" + xmltvTime(start, zone) + "\" stop=\"" + xmltvTime(stop, zone)
                + "\" channel=\"" + channel + "\"><title lang=\"en\">" + title + "</title></programme>\n";
    }

    String guide() {
        // Programmes of n1 use offsets +0200, -0500 and +0000, so only a parser that honours each
        // zone lands them at the expected instants. The title escapes its ampersand twice, and the
        // tests expect a single "&", so the manager decodes once more after the XML parser. "Too
        // old" lies ten days back and "Too far" three days ahead; both are expected to be dropped,
        // as is everything for x9, which matches no channel.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"n1\"><display-name>NEWS-ONE</display-name></channel>\n"
                + "<channel id=\"x9\"><display-name>Unknown</display-name></channel>\n"
                + programme("n1", now - 30 * MIN, now + 30 * MIN, "+0200", "Tom &amp;amp; Jerry")
                + programme("n1", now + 30 * MIN, now + 90 * MIN, "-0500", "Late News")
                + programme("n1", now - 24 * HOUR, now - 23 * HOUR, "+0000", "Yesterday")
                + programme("n1", now + 24 * HOUR, now + 25 * HOUR, "+0000", "Tomorrow")
                + programme("n1", now - 10 * 24 * HOUR, now - 239 * HOUR, "+0000", "Too old")
                + programme("n1", now + 3 * 24 * HOUR, now + 73 * HOUR, "+0000", "Too far")
                + programme("sport.id", now - HOUR, now + HOUR, "+0100", "Match")
                + programme("x9", now - HOUR, now + HOUR, "+0000", "Nobody")
                + "</tv>\n";
    }

    /** Sets the manager up as DispatchRunnable case 13 does and asks for the configured sources. */
    EpgManager start() {
        EpgManager mgr = new EpgManager(context);
        mgr.channels = Collections.unmodifiableList(channels);
        List<String> urls = AppPrefs.getEpgUrls();
        mgr.sourceKey = EpgManager.buildSourceKey(urls);
        mgr.requestEpg(urls);
        drain(mgr);
        return mgr;
    }

    static void drain(EpgManager mgr) {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind the work already submitted, so its running marks that
        // work as reached.
        mgr.execute(done::countDown);
        try {
            // The bound turns a stuck load into a failed test instead of a hang.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Results are posted back to the main thread, so the main looper has to run before
        // assertions see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void xmltvLoadMatchesChannelsDecodesTitlesAndTellsListeners() {
        body = guide();
        Hawk.put("app_epg_url", base + "/guide.xml");
        AtomicInteger told = new AtomicInteger();
        EpgManager mgr = new EpgManager(context);
        mgr.listeners.add(told::incrementAndGet);
        mgr.channels = Collections.unmodifiableList(channels);
        mgr.requestEpg(AppPrefs.getEpgUrls());
        drain(mgr);

        assertTrue(mgr.loaded);
        assertTrue(told.get() > 0);
        EpgManager.Program current = mgr.getCurrentProgram(news);
        assertEquals("Tom & Jerry", current.title);
        assertEquals(now - 30 * MIN, current.startTime);
        assertEquals("Late News", mgr.getNextTitle(news));
        // Sorted by start, n1 keeps Yesterday, Tom & Jerry, Late News and Tomorrow, so index 2 is
        // Late News, which ends at now + 90 minutes.
        assertEquals(now + 90 * MIN, mgr.getPrograms(news).get(2).endTime);
        List<EpgManager.Program> day = mgr.getPrograms(news);
        assertEquals(4, day.size());
        for (int i = 1; i < day.size(); i++) assertTrue(day.get(i - 1).startTime <= day.get(i).startTime);
        assertEquals("Yesterday", day.get(0).title);
        assertEquals("Tomorrow", day.get(3).title);
        assertEquals("Match", mgr.getCurrentProgram(sport).title);
        // sport has a single programme, so there is no next title.
        assertNull(mgr.getNextTitle(sport));
        assertTrue(mgr.getPrograms(channel("Unknown", null)).isEmpty());
        // Only news and sport hold programmes; the x9 entries are not kept under any key.
        assertEquals(2, mgr.programs.size());
    }

    @Test
    public void sourceChoiceFollowsThePreference() {
        Hawk.put("app_epg_url", "http://user/epg.xml");
        Hawk.put(AppPrefs.KEY_M3U_EPG_URLS, "http://m3u/a.xml\nhttp://m3u/b.xml");
        Hawk.put("app_epg_preference", "m3u");
        // With "m3u" the newline-separated list from the playlist is split into its URLs.
        assertEquals(Arrays.asList("http://m3u/a.xml", "http://m3u/b.xml"), AppPrefs.getEpgUrls());
        Hawk.put("app_epg_preference", "user");
        assertEquals(Collections.singletonList("http://user/epg.xml"), AppPrefs.getEpgUrls());
        Hawk.put("app_epg_preference", "auto");
        // "auto" takes the user URL while it is set and, as the next lines show, falls back to the
        // playlist URLs once it is empty.
        assertEquals(Collections.singletonList("http://user/epg.xml"), AppPrefs.getEpgUrls());
        Hawk.put("app_epg_url", "");
        assertEquals(2, AppPrefs.getEpgUrls().size());
        assertEquals(0, EpgManager.sourceTypeOf("http://m3u/a.xml"));
        // Going by these two cases, a path under /api/diyp/ is type 1 and a plain XML file is type
        // 0.
        assertEquals(1, EpgManager.sourceTypeOf("http://epg.example/api/diyp/"));
    }

    @Test
    public void failedLoadIsRetriedAMinuteLater() {
        status = 503;
        Hawk.put("app_epg_url", base + "/guide.xml");
        EpgManager mgr = start();
        assertFalse(mgr.loaded);
        // The retry time is about one minute ahead; 15 seconds of slack covers the time spent
        // loading.
        assertTrue(Math.abs(mgr.nextRetryAt - (System.currentTimeMillis() + MIN)) < 15_000L);
        int before = hits.get();

        status = 200;
        body = guide();
        // Half the delay passes with no new request reaching the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(before, hits.get());
        // Together with the earlier 30 seconds this passes the minute, so the retry fires, and the
        // drain below waits for its load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        drain(mgr);
        assertTrue(mgr.loaded);
        // A successful load resets the retry time to 0.
        assertEquals(0L, mgr.nextRetryAt);
        assertNotNull(mgr.getCurrentProgram(news));
    }

    @Test
    public void cacheIsReadBackAfterARestartAndClearCacheDropsIt() {
        body = guide();
        Hawk.put("app_epg_url", base + "/guide.xml");
        EpgManager first = start();
        assertTrue(first.cache.cacheFile.exists() && first.cache.metaFile.exists());

        status = 503;
        // A second manager whose fetch fails still reports the guide from the cache files written
        // by the first load, while loaded stays false.
        EpgManager restarted = start();
        assertFalse(restarted.loaded);
        assertEquals("Tom & Jerry", restarted.getCurrentProgram(news).title);
        assertEquals(4, restarted.getPrograms(news).size());

        restarted.clearCache();
        drain(restarted);
        assertTrue(restarted.getPrograms(news).isEmpty());
        assertFalse(restarted.cache.cacheFile.exists() || restarted.cache.metaFile.exists());
        // clearCache empties the programmes, deletes both files and resets lastUpdated to 0.
        assertEquals(0L, restarted.cache.lastUpdated);
    }

    @Test
    public void perChannelSourceIsFetchedWhenAChannelIsRequested() {
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        long start = now - 20 * MIN;
        long end = now + 20 * MIN;
        // Near midnight the two times could fall on different days, so start is moved to 10
        // minutes before end to keep both on the same day.
        if (EpgTime.dayIndex(start) != EpgTime.dayIndex(end)) start = end - 10 * MIN;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
        // The source returns HH:mm times for the day, and the title echoes the request's query so
        // the test can see which parameters were sent.
        body = "{\"date\":\"x\",\"epg_data\":[{\"start\":\"" + hm.format(new Date(start)) + "\",\"end\":\""
                + hm.format(new Date(end)) + "\",\"title\":\"Q {query}\"}]}";
        Hawk.put("app_epg_url", base + "/api/diyp/");
        EpgManager mgr = new EpgManager(context);
        mgr.requestGuide(news);
        drain(mgr);
        mgr.requestGuide(news);
        drain(mgr);

        assertEquals(8, hits.get());
        EpgManager.Program p = mgr.getCurrentProgram(news);
        // The channel name is sent form-encoded, with its space as "+", together with today's
        // date.
        assertEquals("Q ch=News+One&date=" + today, p.title);
        // HH:mm carries only minutes, so the expected start is start truncated to the minute.
        assertEquals(start / MIN * MIN, p.startTime);
    }
}
