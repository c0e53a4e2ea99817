/*
 * Holds programme guide data per channel and fills it from two kinds of source on one daemon
 * worker thread. XMLTV files are downloaded, unpacked when gzipped and streamed through a pull
 * parser that matches programmes to the tracked channels by id or folded name. A per-channel JSON
 * source is fetched one day at a time for a single channel. Results go into the shared programs
 * map, sorted and trimmed to six days back through tomorrow, are passed to the disk cache, and
 * reach listeners through posts to the main thread. Everything queued through execute runs one
 * task at a time in queue order.
 */
package com.melvedor.player.epg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.melvedor.player.model.Channel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import app.dispatch.DispatchRunnable;
import app.tls.HtmlEntities;
import data.AppPrefs;
import epg.EpgListener;
import epg.EpgLoadTask;
import epg.EpgTime;

/**
 * Programme guide data. XMLTV sources are loaded whole on a worker (DispatchRunnable case 14) for
 * every tracked channel; a per-channel source (type 1) is fetched when a channel is played or
 * browsed. Programmes are kept per {@link #channelKey}, sorted by start time, from six days back
 * to tomorrow, and written to the disk cache in {@link #cache}.
 */
public final class EpgManager {
    public static final String TAG = "EpgManager";

    /** One programme; times are epoch milliseconds. */
    public static final class Program {
        public final String title;
        public final long startTime;
        public final long endTime;

        public Program(String title, long startTime, long endTime) {
            this.title = title;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /** The channels the last playlist load handed over (an unmodifiable copy). */
    public volatile List<Channel> channels = Collections.emptyList();
    /** {@link #buildSourceKey} of the configured sources; "" when none was set yet. */
    public volatile String sourceKey = "";
    /**
     * Together with nextRetryAt these decide retries: a retry timer is set only when neither flag
     * is set.
     */
    public volatile boolean loading;
    public volatile boolean loaded;
    /** When a failed XMLTV load is due again; 0 when no retry is due. */
    public volatile long nextRetryAt;
    public final CopyOnWriteArrayList<EpgListener> listeners = new CopyOnWriteArrayList<>();
    public final EpgTime cache;
    /** The XMLTV sources of the last {@link #requestEpg} call. */
    public volatile List<String> sources = Collections.emptyList();
    /** Programmes by channel key; each list is unmodifiable and sorted by start time. */
    public final ConcurrentHashMap<String, List<Program>> programs = new ConcurrentHashMap<>();
    /** Channel keys already fetched (or being fetched) from a per-channel source. */
    public final Set<String> fetchedChannels = Collections.synchronizedSet(new HashSet<>());
    /**
     * Anything that must reach listeners on the main thread is posted through this handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread: tasks run strictly in submission order, and the thread does not keep the
     * process alive.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "EpgManager");
        thread.setDaemon(true);
        return thread;
    });

    public EpgManager(Context context) {
        this.cache = new EpgTime(context.getCacheDir());
    }

    /** The key of a source list: the URLs joined by newlines, "" for none. */
    public static String buildSourceKey(List<String> urls) {
        return urls == null ? "" : String.join("\n", urls);
    }

    /** 1 for a per-channel (DIYP style) source, 0 for an XMLTV file. */
    public static int sourceTypeOf(String url) {
        // Matching ignores case, so a URL holding '{name}' or 'diyp' anywhere counts as
        // per-channel; a null URL counts as an XMLTV file.
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        return lower.contains("{name}") || lower.contains("diyp") ? 1 : 0;
    }

    /** The key programmes are stored under: the tvg-id, else the channel name. */
    public static String channelKey(Channel channel) {
        String id = channel.tvgId;
        // Both candidates are trimmed, and a blank tvg-id falls back to the name, so ' 12 ' and
        // '12' share one key; with neither an id nor a name the key is "".
        return id != null && !id.trim().isEmpty() ? id.trim() : channel.name == null ? "" : channel.name.trim();
    }

    static String normalize(String s) {
        // Folds a name for matching: 'CCTV-1 HD' and 'cctv_1hd' both become 'cctv1hd'.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-]+", "");
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Drops the programmes held in memory (not the disk cache). */
    public void clearMatchedData() {
        programs.clear();
        fetchedChannels.clear();
    }

    /** Drops the programmes in memory and on disk; the next load starts from nothing. */
    public void clearCache() {
        // loaded and nextRetryAt are cleared before notifying, so notifyStateChanged sets no retry
        // timer; the disk task is queued behind any worker task already running.
        clearMatchedData();
        loaded = false;
        nextRetryAt = 0L;
        execute(new androidx.activity.TargetRunnable(11, cache));
        notifyStateChanged();
    }

    /**
     * Loads the XMLTV sources on the worker. Nothing in memory yet: the disk cache is read first,
     * so cached programmes show while the sources download.
     */
    public void requestEpg(List<String> urls) {
        sources = urls == null ? Collections.<String>emptyList() : new ArrayList<>(urls);
        // Queued first on the single worker thread, so this task finishes before the download task
        // below starts.
        if (programs.isEmpty()) {
            execute(new EpgLoadTask(this, 1));
        }
        loading = true;
        // The task gets the channel list as it stands now; a later reassignment of channels does
        // not reach it.
        execute(new DispatchRunnable(this, 14, channels));
    }

    /** Asks for a channel's programmes: a per-channel source fetches them once per channel. */
    public void requestGuide(Channel channel) {
        if (channel == null) return;
        List<String> urls = AppPrefs.getEpgUrls();
        // Only the first configured URL decides the mode. Set.add returns false for a key already
        // present, so each channel is queued at most once until fetchChannel frees a failed key or
        // clearMatchedData empties the set.
        if (!urls.isEmpty() && sourceTypeOf(urls.get(0)) == 1 && fetchedChannels.add(channelKey(channel))) {
            execute(new EpgLoadTask(this, 2, channel));
        }
    }

    /** Worker: downloads and parses every source, then keeps and caches the matches. */
    public boolean loadEpg(List<Channel> channelList) throws Exception {
        // Read once, so a requestEpg call during the download swaps the field but not the list
        // this loop walks.
        List<String> urls = sources;
        if (urls.isEmpty() || channelList == null || channelList.isEmpty()) return false;
        Map<String, List<Program>> found = new HashMap<>();
        for (String url : urls) {
            Log.d(TAG, "Loading XMLTV from " + url);
            // An exception from any source ends the whole load before anything is stored, so
            // programmes from earlier sources in the loop are not kept either.
            InputStream in = open(url);
            try {
                parseXmltv(in, channelList, found);
            } finally {
                in.close();
            }
        }
        for (Map.Entry<String, List<Program>> e : found.entrySet()) {
            // Matched keys have their lists replaced whole; channels this load did not match keep
            // what they had, such as cached programmes.
            programs.put(e.getKey(), sorted(e.getValue()));
        }
        // The whole map goes to the cache under the current source key, including entries read
        // from the cache or fetched per channel.
        cache.save(sourceKey, programs);
        Log.d(TAG, "EPG loaded: " + found.size() + " of " + channelList.size() + " channels matched");
        return true;
    }

    /** Tells the listeners on the main thread; a failed load gets its retry timer. */
    public void notifyStateChanged() {
        mainHandler.post(new EpgLoadTask(this, 3));
        // A retry is scheduled only after a load has finished without success and has a due time;
        // a due time already past gives a delay of 0.
        if (!loading && !loaded && nextRetryAt > 0L) {
            mainHandler.postDelayed(new EpgLoadTask(this, 4), Math.max(0L, nextRetryAt - System.currentTimeMillis()));
        }
    }

    /** Runs the retry timer's load unless another load ran or started meanwhile. */
    public void retryIfDue() {
        // Checked again when the timer fires: a load that started or succeeded in between, or
        // emptied sources or channels, cancels the retry.
        if (!loading && !loaded && nextRetryAt > 0L && !sources.isEmpty() && !channels.isEmpty()) {
            Log.d(TAG, "Retrying EPG load");
            requestEpg(sources);
        }
    }

    /** Never null; sorted by start time. */
    public List<Program> getPrograms(Channel channel) {
        List<Program> list = channel == null ? null : programs.get(channelKey(channel));
        return list == null ? Collections.<Program>emptyList() : list;
    }

    /** The programme on air now, or null. */
    public Program getCurrentProgram(Channel channel) {
        long now = System.currentTimeMillis();
        for (Program p : getPrograms(channel)) {
            // The window is half-open: a programme ending exactly now is no longer current, and
            // the first match in start order wins.
            if (p.startTime <= now && now < p.endTime) return p;
        }
        return null;
    }

    /** The title of the programme after the one on air (or of the next one to start), or null. */
    public String getNextTitle(Channel channel) {
        long now = System.currentTimeMillis();
        Program current = getCurrentProgram(channel);
        // Example: with a 20:00–21:00 programme on air, one starting at 21:00 qualifies; with
        // nothing on air, the first programme starting at or after now does.
        long after = current != null ? current.endTime : now;
        for (Program p : getPrograms(channel)) {
            if (p != current && p.startTime >= after) return p.title;
        }
        return null;
    }

    /** Listeners are told on the main thread. */
    public void dispatchChanged() {
        for (EpgListener listener : listeners) {
            listener.onEpgChanged();
        }
    }

    /** Reads the disk cache into memory when it belongs to the current source. */
    public void loadCache() {
        Map<String, List<Program>> cached = cache.load(sourceKey);
        if (cached != null && !cached.isEmpty()) {
            for (Map.Entry<String, List<Program>> e : cached.entrySet()) {
                // putIfAbsent keeps lists already in memory, so a cache read that lands after a
                // fresher load does not undo it; sorted() also drops cached programmes that now
                // fall outside the window.
                programs.putIfAbsent(e.getKey(), sorted(e.getValue()));
            }
            Log.d(TAG, "EPG cache read: " + cached.size() + " channels");
            notifyStateChanged();
        }
    }

    /** Worker: fetches one channel's days (-6..+1) from the per-channel source. */
    public void fetchChannel(Channel channel) {
        List<String> urls = AppPrefs.getEpgUrls();
        if (urls.isEmpty()) return;
        String key = channelKey(channel);
        // Dates are formatted in the device time zone, the same zone parseDiyp reads the times in.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        List<Program> found = new ArrayList<>();
        boolean failed = false;
        // Eight requests are made, one per day from six days back to tomorrow; a failed day is
        // logged and skipped, so the other days still count.
        for (int offset = -6; offset <= 1; offset++) {
            String date = dayFormat.format(new Date(System.currentTimeMillis() + offset * 86400000L));
            try {
                InputStream in = open(diypUrl(urls.get(0), channel.name, date));
                try {
                    parseDiyp(readAll(in), date, found);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                failed = true;
                Log.w(TAG, "EPG fetch failed for " + channel.name + " on " + date + ": " + e.getMessage());
            }
        }
        // If nothing was found after a failure, the key is freed so a later requestGuide tries
        // again; if nothing was found without any failure, the key stays, so an empty channel is
        // not fetched again.
        if (found.isEmpty()) {
            if (failed) fetchedChannels.remove(key);
            return;
        }
        // Replaces any list the channel had, for example one from an XMLTV load, with the fetched
        // days.
        programs.put(key, sorted(found));
        cache.save(sourceKey, programs);
        notifyStateChanged();
    }

    static String diypUrl(String source, String name, String date) throws IOException {
        // URLEncoder form-encodes the name, so spaces become '+'.
        String n = URLEncoder.encode(name == null ? "" : name, "UTF-8");
        if (source.contains("{name}")) return source.replace("{name}", n).replace("{date}", date);
        // Without placeholders the parameters are appended: a source with no '?' gets '?', one
        // with a query gets '&', and one already ending in '?' or '&' gets nothing, which gives
        // '...?ch=News&date=' followed by the date.
        String sep = source.endsWith("?") || source.endsWith("&") ? "" : source.indexOf('?') >= 0 ? "&" : "?";
        return source + sep + "ch=" + n + "&date=" + date;
    }

    /** A DIYP answer: {"epg_data":[{"start":"HH:mm","end":"HH:mm","title":...}]} for one date. */
    static void parseDiyp(String json, String date, List<Program> out) throws Exception {
        JSONArray data = new JSONObject(json).optJSONArray("epg_data");
        if (data == null) return;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            long start = f.parse(date + " " + o.getString("start")).getTime();
            long end = f.parse(date + " " + o.getString("end")).getTime();
            // An end at or before the start crosses midnight: 23:30 to 00:30 becomes a one-hour
            // programme that ends on the next day.
            if (end <= start) end += 86400000L;
            out.add(new Program(HtmlEntities.unescape(o.optString("title", "")), start, end));
        }
    }

    /** Opens a source over HTTP (or a local file URL); gzip content is unpacked. */
    static InputStream open(String url) throws IOException {
        InputStream in;
        URL u = new URL(url);
        if (u.getProtocol().startsWith("http")) {
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // Both timeouts are in milliseconds: 15 s to connect and 30 s without data while
            // reading.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Any final status other than 200 fails this source, after the connection is
            // disconnected.
            if (code != 200) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            in = conn.getInputStream();
        } else {
            in = u.openStream();
        }
        BufferedInputStream buffered = new BufferedInputStream(in);
        // The first two bytes are peeked and pushed back with reset. 0x1f 0x8b is the gzip header,
        // so compressed files are unpacked whatever the URL says. A stream shorter than two bytes
        // reads -1 and passes through unchanged.
        buffered.mark(2);
        int b0 = buffered.read();
        int b1 = buffered.read();
        buffered.reset();
        return b0 == 0x1f && b1 == 0x8b ? new GZIPInputStream(buffered) : buffered;
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The bytes are collected until read stops returning data, then decoded as UTF-8 in one
        // go, so multi-byte characters split across buffers stay whole.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Streams an XMLTV document. A programme is matched when its channel id, or a display name
     * of that id, equals a channel's key or name (case, spaces, '-' and '_' ignored). Only
     * programmes starting from six days back to tomorrow are kept.
     */
    static void parseXmltv(InputStream in, List<Channel> channelList, Map<String, List<Program>> out) throws Exception {
        // byName maps each folded key, name and tvg-name to every channel key that uses it, since
        // several channels can share a name; byId grows during parsing from the display names
        // inside channel elements.
        Map<String, Set<String>> byName = new HashMap<>();
        for (Channel ch : channelList) {
            if (ch == null) continue;
            String key = channelKey(ch);
            addTo(byName, normalize(key), key);
            addTo(byName, normalize(ch.name), key);
            if (ch.tvgName != null && !ch.tvgName.trim().isEmpty()) addTo(byName, normalize(ch.tvgName), key);
        }
        Map<String, Set<String>> byId = new HashMap<>();
        long today = EpgTime.dayIndex(System.currentTimeMillis());
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        String channelId = null;
        String progChannel = null;
        long start = 0L;
        long stop = 0L;
        String title = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("channel".equals(tag)) {
                    channelId = parser.getAttributeValue(null, "id");
                } else if ("display-name".equals(tag) && channelId != null) {
                    // nextText moves the parser to the element's end tag. The display name is
                    // unescaped and folded, and every channel that matches it is linked to this
                    // channel id.
                    Set<String> keys = byName.get(normalize(HtmlEntities.unescape(parser.nextText())));
                    if (keys != null) {
                        for (String k : keys) addTo(byId, channelId, k);
                    }
                } else if ("programme".equals(tag)) {
                    progChannel = parser.getAttributeValue(null, "channel");
                    start = parseTime(parser.getAttributeValue(null, "start"));
                    stop = parseTime(parser.getAttributeValue(null, "stop"));
                    title = null;
                } else if ("title".equals(tag) && progChannel != null && title == null) {
                    title = HtmlEntities.unescape(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("channel".equals(tag)) {
                    // Once the id is cleared, display names outside a channel element are ignored.
                    channelId = null;
                } else if ("programme".equals(tag) && progChannel != null) {
                    // Programmes are matched at their end tag, once the title is known. byId only
                    // knows channel elements that came earlier in the stream, so matching by
                    // display name needs those elements before their programmes.
                    long day = EpgTime.dayIndex(start) - today;
                    // start > 0 drops unreadable times (parseTime gives 0 for them), and stop >
                    // start drops empty or reversed slots.
                    if (start > 0L && stop > start && day >= -6 && day <= 1) {
                        Set<String> keys = new HashSet<>();
                        // The channel attribute may itself equal a folded channel name, or be an
                        // id linked through display names; the set merges both routes without
                        // duplicates.
                        Set<String> named = byName.get(normalize(progChannel));
                        if (named != null) keys.addAll(named);
                        Set<String> listed = byId.get(progChannel);
                        if (listed != null) keys.addAll(listed);
                        // One Program object is shared by every matching channel key.
                        Program p = new Program(title == null ? "" : title, start, stop);
                        for (String k : keys) {
                            List<Program> list = out.get(k);
                            if (list == null) out.put(k, list = new ArrayList<>());
                            list.add(p);
                        }
                    }
                    progChannel = null;
                }
            }
        }
    }

    /** XMLTV time "yyyyMMddHHmmss +hhmm" (zone optional, UTC without one); 0 when unreadable. */
    static long parseTime(String s) {
        if (s == null) return 0L;
        s = s.trim();
        // The first 14 characters must all be digits (yyyyMMddHHmmss); a shorter or non-numeric
        // value gives 0.
        String digits = s.length() >= 14 ? s.substring(0, 14) : null;
        if (digits == null || !digits.matches("\\d{14}")) return 0L;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)) - 1,
                Integer.parseInt(digits.substring(6, 8)), Integer.parseInt(digits.substring(8, 10)),
                Integer.parseInt(digits.substring(10, 12)), Integer.parseInt(digits.substring(12, 14)));
        long t = c.getTimeInMillis();
        // Example: '…120000 +0130' reads 12:00:00 as UTC, then subtracts 90 minutes to give 10:30
        // UTC. '-0500' adds 300 minutes, and a missing or malformed zone leaves the time as UTC.
        String zone = s.substring(Math.min(s.length(), 14)).trim();
        if (zone.matches("[+-]\\d{4}")) {
            int minutes = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3, 5));
            t -= (zone.charAt(0) == '-' ? -1L : 1L) * minutes * 60000L;
        }
        return t;
    }

    static void addTo(Map<String, Set<String>> map, String name, String key) {
        Set<String> set = map.get(name);
        if (set == null) map.put(name, set = new HashSet<>());
        set.add(key);
    }

    /** Sorted by start time, keeping only programmes that start from six days back to tomorrow. */
    static List<Program> sorted(List<Program> list) {
        // Builds a new list, so the caller's list is neither changed nor shared. Programmes are
        // kept by their start day only, so one that starts the day before the window is dropped
        // even if it runs into it.
        long today = EpgTime.dayIndex(System.currentTimeMillis());
        ArrayList<Program> copy = new ArrayList<>();
        for (Program p : list) {
            long day = EpgTime.dayIndex(p.startTime) - today;
            if (day >= -6 && day <= 1) copy.add(p);
        }
        Collections.sort(copy, (a, b) -> Long.compare(a.startTime, b.startTime));
        return Collections.unmodifiableList(copy);
    }
}
