/*
 * Loads and parses the M3U playlist on a single worker thread and publishes it. reload claims the
 * loading flag and queues TargetRunnable kind 10, whose body is loadChannels: it reads the file or
 * URL, parses, stores the header EPG URLs in the prefs, swaps the volatile channels reference and
 * posts DispatchRunnable kind 13 to the main thread. parse and its helpers are static and touch
 * nothing but the passed epgUrls list and the log.
 */
package data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.TargetRunnable;

import com.melvedor.player.epg.EpgManager;
import com.melvedor.player.model.Channel;
import com.orhanobut.hawk.Hawk;

import app.dispatch.DispatchRunnable;
import app.ui.ActivityHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The playlist: loads the M3U from the imported file (app_m3u_file_path) when one is set, else
 * from app_m3u_url, off the main thread, and posts the new list to every registered activity
 * (DispatchRunnable kind 13). With neither configured the list is empty. A failed load logs and
 * keeps the previous list.
 */
public final class ChannelRepository {
    private static final String TAG = "ChannelRepository";
    /**
     * Matches key="value" pairs; keys are letters, digits, '_' and '-', and a value cannot contain
     * a double quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    /** Guards a single load in flight; TargetRunnable kind 10 clears it. */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    public final CopyOnWriteArrayList<ActivityHolder> listeners = new CopyOnWriteArrayList<>();
    /** The current playlist, never null. */
    public volatile List<Channel> channels = Collections.emptyList();
    /**
     * One worker thread, so loads run one after another; with the loading flag at most one is ever
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the kind 13 dispatch runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Starts a load unless one is running. */
    public void reload() {
        // compareAndSet lets only one of several racing callers start a load; a call made while a
        // load runs is dropped, not deferred.
        if (loading.compareAndSet(false, true)) {
            executor.execute(new TargetRunnable(10, this));
        }
    }

    /** Null when out of range. */
    public Channel getChannel(int index) {
        // Read once into a local so a concurrent swap cannot change the list between the bounds
        // check and get.
        List<Channel> list = channels;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** Worker body (TargetRunnable kind 10): read, parse, publish. Throws when the source cannot be read. */
    public void loadChannels() throws IOException {
        String path = AppPrefs.getM3uFilePath();
        String text;
        // A path that is set but no longer names a file falls through to the URL.
        if (path != null && !path.isEmpty() && new File(path).isFile()) {
            Log.i(TAG, "Loading playlist file " + path);
            text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } else {
            String url = Hawk.get("app_m3u_url", "").trim();
            Log.i(TAG, url.isEmpty() ? "No playlist configured" : "Loading playlist " + url);
            // With no URL the text is empty, which parses to no channels; that empty list is still
            // published and replaces the previous one.
            text = url.isEmpty() ? "" : fetch(url);
        }
        List<String> epgUrls = new ArrayList<>();
        List<Channel> list = parse(text, Hawk.get("app_merge_same_name_channels", Boolean.TRUE), epgUrls);
        Log.i(TAG, "Loaded " + list.size() + " channels, playlist EPG " + epgUrls);
        // Joined with line breaks, which AppPrefs.split reads back as separators; this goes
        // straight to Hawk, so AppPrefs subscribers are not told of this key.
        Hawk.put(AppPrefs.KEY_M3U_EPG_URLS, String.join("\n", epgUrls));
        List<Channel> published = Collections.unmodifiableList(list);
        // Assigned before posting, so by the time the main thread handles kind 13, getChannel
        // already returns from the new list.
        channels = published;
        mainHandler.post(new DispatchRunnable(this, 13, published));
    }

    private static String fetch(String url) throws IOException {
        Request.Builder request = new Request.Builder();
        request.url(url);
        // A new client is built for each fetch; the try-with-resources closes the response whether
        // or not reading succeeds.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // Any status other than exactly 200, including other 2xx codes, counts as a failure.
            if (response.code() != 200 || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try (InputStream in = response.body().byteStream()) {
                return EpgManager.readAll(in);
            }
        }
    }

    /**
     * Parses M3U text. The header's x-tvg-url/url-tvg URLs go to epgUrls. Entries are #EXTINF
     * lines (attributes, then the name after the first comma outside quotes) followed by a URL
     * line; #EXTGRP gives a group and #EXTVLCOPT http-user-agent/http-referrer and a
     * "url|Header=value&..." suffix give request headers. Lines that fit none of that are
     * skipped. With merge, entries of the same name become one Channel with several URLs.
     */
    public static List<Channel> parse(String text, boolean merge, List<String> epgUrls) {
        // Drops a leading byte order mark, which would otherwise stop the first line from matching
        // #EXTM3U.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // Header attributes; catchup values fall back to these when an entry has none.
        Map<String, String> defaults = new HashMap<>();
        Map<String, String> entry = null;
        String name = null;
        String extGroup = null;
        // Request headers for the pending entry; a new map is made at each #EXTINF so options do
        // not carry over to the next entry.
        Map<String, String> headers = new LinkedHashMap<>();
        List<Channel> out = new ArrayList<>();
        Map<String, Channel> byName = new HashMap<>();
        // Handles CRLF, lone CR and LF line endings alike.
        for (String raw : text.split("\r\n|\r|\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTM3U")) {
                // A later #EXTM3U line replaces the defaults but only adds to epgUrls.
                defaults = attributes(line);
                for (String key : new String[]{"x-tvg-url", "url-tvg"}) {
                    for (String u : AppPrefs.split(defaults.get(key))) {
                        // Listing a URL under both keys or in several headers still yields it
                        // once.
                        if (!epgUrls.contains(u)) epgUrls.add(u);
                    }
                }
            } else if (line.startsWith("#EXTINF:")) {
                // Skips commas inside quotes, so group-title="News, Local" does not cut the
                // attributes short.
                int comma = nameComma(line);
                // Cleared before the malformed check, so a bad #EXTINF also discards the previous
                // unfinished entry and its URL line is then skipped.
                entry = null;
                extGroup = null;
                headers = new LinkedHashMap<>();
                if (comma < 0) {
                    Log.w(TAG, "Skipping malformed line: " + line);
                    continue;
                }
                entry = attributes(line.substring(0, comma));
                name = line.substring(comma + 1).trim();
            } else if (line.startsWith("#EXTGRP:")) {
                // 8 is the length of "#EXTGRP:".
                extGroup = line.substring(8).trim();
            } else if (line.startsWith("#EXTVLCOPT:")) {
                String opt = line.substring(11).trim();
                // 16 and 14 are the prefix lengths; any other VLC option is ignored.
                if (opt.startsWith("http-user-agent=")) headers.put("User-Agent", opt.substring(16));
                else if (opt.startsWith("http-referrer=")) headers.put("Referer", opt.substring(14));
            } else if (!line.startsWith("#")) {
                // A URL line needs a pending #EXTINF and a scheme separator; a second URL after
                // one entry is skipped because entry was cleared.
                if (entry == null || !line.contains("://")) {
                    Log.w(TAG, "Skipping line: " + line);
                    continue;
                }
                String url = line;
                int bar = line.indexOf('|');
                if (bar >= 0) {
                    url = line.substring(0, bar);
                    for (String pair : line.substring(bar + 1).split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) headers.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                String tvgName = entry.get("tvg-name");
                // The name comes from the text after the comma, then tvg-name, then the URL
                // itself.
                String channelName = !name.isEmpty() ? name : tvgName != null && !tvgName.isEmpty() ? tvgName : url;
                // Merging keys on the final name: later duplicates only add URLs, so logo, group
                // and headers stay those of the first entry.
                Channel existing = merge ? byName.get(channelName) : null;
                if (existing != null) {
                    if (!existing.hasUrl(url)) existing.urls.add(url);
                } else {
                    String group = entry.get("group-title");
                    // group-title wins over #EXTGRP; with neither the group is "" and the channel
                    // appears only in "All".
                    if (group == null || group.isEmpty()) group = extGroup != null ? extGroup : "";
                    Channel ch = new Channel(channelName, url, entry.get("tvg-logo"), group.trim(),
                            entry.get("tvg-id"), tvgName, headers,
                            valueOr(entry, defaults, "catchup"), valueOr(entry, defaults, "catchup-source"),
                            valueOr(entry, defaults, "catchup-replace"));
                    out.add(ch);
                    byName.put(channelName, ch);
                }
                // Cleared so only the first URL line after an #EXTINF creates or extends a
                // channel.
                entry = null;
            }
        }
        return out;
    }

    private static String valueOr(Map<String, String> entry, Map<String, String> defaults, String key) {
        String v = entry.get(key);
        return v != null ? v : defaults.get(key);
    }

    private static Map<String, String> attributes(String text) {
        // Keys are lower-cased, so TVG-ID and tvg-id both land under tvg-id; for repeated keys the
        // last one wins.
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) map.put(m.group(1).toLowerCase(), m.group(2).trim());
        return map;
    }

    /** Index of the first comma outside quotes, -1 when there is none. */
    private static int nameComma(String line) {
        // Each quote toggles the state, so with an unbalanced quote no later comma counts and the
        // line is skipped.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) return i;
        }
        return -1;
    }
}
