// Stand-in for the video player library's VideoView: a plain device stand-in that reports preparing, then playing or error from whether the stream URL answers over HTTP (no MediaPlayer).
package xyz.doikki.videoplayer.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoView extends FrameLayout {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 3;

    private static final int TIMEOUT_MS = 8000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private String url;
    private Map<String, String> headers = Collections.emptyMap();
    private int state = STATE_IDLE;
    /** Bumped on every source change or release, so a late probe result is dropped. */
    private int generation;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void addOnStateChangeListener(OnStateChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnStateChangeListener(OnStateChangeListener listener) {
        listeners.remove(listener);
    }

    /** Sets the source for the next {@link #start()}; does not play. */
    public void setUrl(String url, Map<String, String> headers) {
        generation++;
        this.url = url;
        this.headers = headers != null ? headers : Collections.emptyMap();
    }

    /** Changes the source; an active player (preparing or playing) prepares the new one at once. */
    public void switchUrl(String url, Map<String, String> headers) {
        boolean active = state == STATE_PREPARING || state == STATE_PLAYING;
        setUrl(url, headers);
        if (active) {
            prepare();
        }
    }

    /** Starts the set source; no-op while it is already preparing or playing. */
    public void start() {
        if (url == null || state == STATE_PREPARING || state == STATE_PLAYING) {
            return;
        }
        prepare();
    }

    /** Stops playback and drops any pending result; reports STATE_IDLE. */
    public void release() {
        generation++;
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    public String getUrl() {
        return url;
    }

    public int getCurrentPlayState() {
        return state;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    private void prepare() {
        final int gen = ++generation;
        final String target = url;
        final Map<String, String> hdrs = new java.util.HashMap<>(headers);
        setState(STATE_PREPARING);
        Thread probe = new Thread(() -> {
            final boolean ok = answers(target, hdrs);
            mainHandler.post(() -> {
                if (gen == generation) {
                    setState(ok ? STATE_PLAYING : STATE_ERROR);
                }
            });
        }, "VideoView-probe");
        probe.setDaemon(true);
        probe.start();
    }

    private void setState(int newState) {
        state = newState;
        for (OnStateChangeListener l : new ArrayList<>(listeners)) {
            l.onPlayStateChanged(newState);
        }
    }

    /** Whether the stream answers: an existing file, or an HTTP(S) status 2xx/3xx to a GET with the headers. */
    static boolean answers(String target, Map<String, String> hdrs) {
        try {
            if (target.startsWith("file:")) {
                return new File(URI.create(target)).exists();
            }
            if (!target.startsWith("http://") && !target.startsWith("https://")) {
                return false;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            try {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setRequestMethod("GET");
                for (Map.Entry<String, String> e : hdrs.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        c.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
                int code = c.getResponseCode();
                return code >= 200 && code < 400;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
