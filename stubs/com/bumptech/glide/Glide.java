// Stand-in for the image loader's Glide: the shared loader (worker threads, main-thread handler, memory cache of decoded bitmaps).
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {
    private static Glide instance;

    final GlideContext glideContext;
    final ExecutorService workers = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "image-loader");
        t.setDaemon(true);
        return t;
    });
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The cache is a fixed 8 MiB, counted in bitmap bytes, whereas Glide sizes its memory cache
     * from the device's memory.
     */
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** Views waiting for a load in flight, by load key (main thread only). */
    final Map<String, List<ImageView>> waiting = new HashMap<>();

    private Glide(Context context) {
        glideContext = new GlideContext(context);
    }

    public static RequestManager with(Context context) {
        return new RequestManager(get(context), context);
    }

    static synchronized Glide get(Context context) {
        if (instance == null) {
            instance = new Glide(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
