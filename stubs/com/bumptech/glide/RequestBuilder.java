// Stand-in for the image loader's RequestBuilder: loads a URL off the main thread, decodes it downsampled to the view's size and sets it if the view is still bound to that URL.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import bitmap.DownsampleModes;
import decoder.Transformation;
import request.RequestOptionsBase;

public class RequestBuilder extends RequestOptionsBase {
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    private final Glide glide;
    private String url;

    public RequestBuilder(Glide glide, RequestManager requestManager, Class<?> resourceClass, Context context) {
        this.glide = glide;
    }

    public RequestBuilder load(String url) {
        this.url = url;
        return this;
    }

    /** Binds the view to the URL and shows the image once loaded (at once when it is in memory). */
    public void into(ImageView view) {
        if (url == null || url.isEmpty()) {
            // The URL is kept in the view's plain tag, so any tag the app set is overwritten;
            // Glide keeps its request under a separate tag id.
            view.setTag(null);
            view.setImageDrawable(null);
            return;
        }
        final String source = url;
        int[] box = targetSize(view);
        final int width = box[0];
        final int height = box[1];
        final String key = source + '#' + width + 'x' + height;
        boolean sameUrl = source.equals(view.getTag());
        view.setTag(source);
        Bitmap cached = glide.memory.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (!sameUrl) {
            view.setImageDrawable(null);
        }
        List<ImageView> views = glide.waiting.get(key);
        if (views != null) {
            if (!views.contains(view)) {
                views.add(view);
            }
            return;
        }
        views = new ArrayList<>();
        views.add(view);
        glide.waiting.put(key, views);
        final DownsampleModes mode = downsample;
        final Transformation transform = transformation;
        glide.workers.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = decode(fetch(source), width, height, mode, transform);
            } catch (IOException | RuntimeException e) {
                // A failed load is only logged, with no error drawable and no listener call,
                // unlike Glide.
                Log.w("Glide", "Load failed for " + source + ": " + e);
            }
            final Bitmap result = loaded;
            glide.main.post(() -> {
                List<ImageView> targets = glide.waiting.remove(key);
                if (result == null || targets == null) {
                    return;
                }
                // Results are kept only in this memory cache, with no disk cache behind it,
                // whereas Glide caches on disk by default.
                glide.memory.put(key, result);
                for (ImageView target : targets) {
                    if (source.equals(target.getTag())) {
                        target.setImageBitmap(result);
                    }
                }
            });
        });
    }

    private static int[] targetSize(ImageView view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int w = lp != null && lp.width > 0 ? lp.width : view.getWidth();
        int h = lp != null && lp.height > 0 ? lp.height : view.getHeight();
        w -= view.getPaddingLeft() + view.getPaddingRight();
        h -= view.getPaddingTop() + view.getPaddingBottom();
        // A view that is not yet laid out gets the screen size here, whereas Glide waits for
        // layout before it picks a size.
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return new int[] {w, h};
    }

    private static byte[] fetch(String source) throws IOException {
        URLConnection connection = new URL(source).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_BYTES) {
                        throw new IOException("Image too large");
                    }
                }
                return out.toByteArray();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private Bitmap decode(byte[] data, int width, int height, DownsampleModes mode, Transformation transform) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = mode != null ? mode.sampleSize(options.outWidth, options.outHeight, width, height) : 1;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || transform == null) {
            return bitmap;
        }
        return transform.transform(glide.glideContext, () -> bitmap, width, height).get();
    }
}
