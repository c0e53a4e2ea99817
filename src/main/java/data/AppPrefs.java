/*
 * Static access to the app's settings in the Hawk store: typed getters each with their own
 * default, one write path that notifies subscribers synchronously, and a splitter that turns
 * free-text URL lists into lists. getEpgUrls combines the user's typed URLs and the playlist's
 * header URLs according to the chosen preference.
 */
package data;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The app's preferences over the Hawk store. Every write goes through {@link #put}, which tells
 * each subscriber the key, even when the value did not change (re-importing a file writes the same
 * path and must still reload).
 */
public final class AppPrefs {
    /** Told the key of every write, on the writing thread. */
    public static final CopyOnWriteArrayList<Consumer<String>> subscribers = new CopyOnWriteArrayList<>();

    /** EPG URLs declared in the playlist header, one a line; written by ChannelRepository. */
    public static final String KEY_M3U_EPG_URLS = "app_m3u_epg_urls";

    /**
     * Only static members, so the class is never instantiated.
     */
    private AppPrefs() {
    }

    public static void put(String key, Object value) {
        // Stored before notifying, so a subscriber that reads the key back sees the new value.
        Hawk.put(key, value);
        // The copy-on-write list iterates a snapshot, so subscribers may add or remove themselves
        // during a notification; a subscriber that throws stops the later ones and the exception
        // reaches the writer.
        for (Consumer<String> subscriber : subscribers) {
            subscriber.accept(key);
        }
    }

    public static String getM3uFilePath() {
        return Hawk.get("app_m3u_file_path", "");
    }

    public static String getEpgPreference() {
        return Hawk.get("app_epg_preference", "auto");
    }

    /** The playlist header's EPG URLs from the last successful load; never null. */
    public static List<String> getM3uEmbeddedEpgUrls() {
        return split(Hawk.get(KEY_M3U_EPG_URLS, ""));
    }

    /**
     * The EPG sources to load: "user" the URLs typed in app_epg_url, "m3u" the playlist's, "auto"
     * the user's when there are any, else the playlist's. Never null.
     */
    public static List<String> getEpgUrls() {
        String preference = getEpgPreference();
        List<String> user = split(Hawk.get("app_epg_url", ""));
        if ("user".equals(preference)) return user;
        // Any preference other than "user" or "m3u" acts as "auto": with app_epg_url "a.xml" the
        // result is [a.xml], with it blank the playlist's URLs.
        if ("m3u".equals(preference) || user.isEmpty()) return getM3uEmbeddedEpgUrls();
        return user;
    }

    public static boolean isWebServerEnabled() {
        return Hawk.get("app_web_server_enabled", Boolean.FALSE);
    }

    /** 0 translucent, 1 semi, 2 opaque. */
    public static int getSidebarOpacity() {
        return Hawk.get("app_sidebar_opacity", 0);
    }

    /** 0 surface, 1 texture. */
    public static int getVideoRenderMode() {
        return Hawk.get("app_video_render_mode", 0);
    }

    /** 0 auto, 1 hardware, 2 software. */
    public static int getVideoDecodeMode() {
        return Hawk.get("app_video_decode_mode", 0);
    }

    public static int getVideoScaleMode() {
        return Hawk.get("app_video_scale_mode", 0);
    }

    public static boolean isUpdateAutoCheckEnabled() {
        return Hawk.get("app_update_auto_check", Boolean.TRUE);
    }

    public static boolean isCatchupBadgeEnabled() {
        return Hawk.get("app_catchup_badge", Boolean.TRUE);
    }

    /** Splits a URL list on commas, whitespace and line breaks, dropping empty parts. */
    static List<String> split(String text) {
        // Returns a fresh mutable list rather than a shared empty one, so callers may add to it.
        if (text == null || text.trim().isEmpty()) return new ArrayList<>();
        // Runs of commas and whitespace count as one separator: "a, b\nc" gives [a, b, c].
        List<String> out = new ArrayList<>(Arrays.asList(text.trim().split("[,\\s]+")));
        // A leading comma, as in ",a", still yields an empty first element after trim, which this
        // drops.
        out.removeAll(Collections.singleton(""));
        return out;
    }
}
