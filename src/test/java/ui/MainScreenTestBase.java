/*
 * Starts MainActivity through Robolectric's full lifecycle on files written to a temporary folder,
 * and gives the tests input and clock helpers. start() writes the channel files, the M3U and the
 * XMLTV guide, stores their locations in Hawk, builds the activity and waits for it to finish
 * loading. The main looper only advances when a helper idles it: press, hold and release send key
 * events, idleFor moves the clock, and waitUntil also sleeps in real time. That real-time sleep
 * gives background threads time to finish their work.
 */
package ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.melvedor.player.ui.MainActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Android does, on a playlist of four file-URL channels (channel 3 has
 * catch-up, channel 4's file does not exist) and an XMLTV guide of hourly programmes from
 * yesterday 00:00 to today 23:00 for channels 1 and 3.
 */
public abstract class MainScreenTestBase {
    /**
     * A fresh folder for every test, removed afterwards, so the fixed names list.m3u and guide.xml
     * never collide.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected String[] urls = new String[4];
    /** Where channel 3's catch-up archive lives. */
    protected String archiveBase = "http://127.0.0.1:9";

    /**
     * lastChannel is an index 0–3 whose URL is stored as the last played channel, or negative for
     * none. It must run before any helper, since they all use activity.
     */
    protected MainActivity start(int lastChannel) throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        String[] names = {"One", "Two", "Three", "Dead"};
        for (int i = 0; i < 4; i++) {
            File f = new File(tmp.getRoot(), "ch" + (i + 1) + ".ts");
            // Only the first three files are written, so index 3 ("Dead") has a URL to a missing
            // file.
            if (i < 3) Files.write(f.toPath(), new byte[]{1});
            urls[i] = "file://" + f.getAbsolutePath();
            // Even indices go to News and odd ones to Movies. Index 2 also gets a catch-up source
            // of archiveBase + "/archive?start={utc}&end={utcend}", read at the moment start()
            // runs.
            m3u.append("#EXTINF:-1 tvg-id=\"c").append(i + 1).append("\" group-title=\"").append(i % 2 == 0 ? "News" : "Movies")
                    .append(i == 2 ? "\" catchup=\"default\" catchup-source=\"" + archiveBase + "/archive?start={utc}&end={utcend}" : "")
                    .append("\",").append(names[i]).append('\n').append(urls[i]).append('\n');
        }
        File playlist = tmp.newFile("list.m3u");
        Files.write(playlist.toPath(), m3u.toString().getBytes(StandardCharsets.UTF_8));
        File guide = tmp.newFile("guide.xml");
        Files.write(guide.toPath(), xmltv().getBytes(StandardCharsets.UTF_8));
        // Written before the activity is built, so its startup reads this playlist, guide and last
        // channel.
        Hawk.put("app_m3u_file_path", playlist.getAbsolutePath());
        Hawk.put("app_epg_url", "file://" + guide.getAbsolutePath());
        if (lastChannel >= 0) Hawk.put("app_last_channel_url", urls[lastChannel]);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Ready means all four channels are parsed, the guide is loaded and the player no longer
        // reports state 1.
        waitUntil(() -> activity.playlist.channels.size() == 4 && activity.epgManager.loaded
                && activity.player.getCurrentPlayState() != 1);
        return activity;
    }

    private static String xmltv() {
        // Midnight today minus one day is the first start. Each of the 48 hours gets a programme
        // for c1 and c3 titled "Show " plus the hour index, so yesterday holds Shows 0–23 and
        // today 24–47.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, -1);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?><tv>");
        for (int h = 0; h < 48; h++) {
            String start = f.format(c.getTime());
            // The calendar is moved one hour ahead before the stop is formatted, so each stop
            // equals the next programme's start.
            c.add(Calendar.HOUR_OF_DAY, 1);
            for (String ch : new String[]{"c1", "c3"}) {
                x.append("<programme channel=\"").append(ch).append("\" start=\"").append(start).append("\" stop=\"")
                        .append(f.format(c.getTime())).append("\"><title>Show ").append(h).append("</title></programme>");
            }
        }
        return x.append("</tv>").toString();
    }

    @After
    public void tearDown() {
        // Skipped when start() never ran or the activity is already destroyed.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Up to 500 rounds of idling the looper and sleeping 20 ms, about 10 s of real time, then an
     * AssertionError.
     */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    /**
     * Moves Robolectric's clock forward and runs every task that falls due in that time.
     */
    protected void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A down and an up make one short press, followed by an idle so the handlers' posted work
     * runs.
     */
    protected void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void hold(int keyCode, long ms) {
        // All events share down time t. Repeats go out every 100 ms with count r: with ms = 600,
        // six repeats follow the initial down. No up is sent, so callers end a hold with release.
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        for (int r = 1; r * 100 <= ms; r++) {
            idleFor(100);
            activity.dispatchKeyEvent(new KeyEvent(t, android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, r));
        }
    }

    protected void release(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
