/*
 * Fetches an update APK over https into a .part file beside update.apk in a writable cache
 * directory, renames it into place, then checks its length and SHA-256. fetchUpdate reuses an
 * already verified file, picks a resume offset from the partial file and calls
 * downloadFollowingRedirects. That method handles redirects and status codes and hands the body to
 * copyDownload, which writes it, enforces the size cap and cancellation, and posts throttled
 * progress to the UpdateManager reached through the InstallResultHandler. Failures surface as
 * FetchException with a numeric code, and a partial file left by a read error or cancellation can
 * be resumed by a later call.
 */
package app.update.download;

import app.tls.TlsCompat;

import android.content.Context;
import android.util.Log;

import com.melvedor.player.update.UpdateManager;
import com.melvedor.player.update.UpdateState;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import results.ResultCodes;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Downloads the update APK to the cache directory and verifies its size and checksum, resuming a
 * partial download when it can.
 */
public final class UpdateDownloader {

    /** Upper bound on the size of a download. */
    private static final long MAX_DOWNLOAD_BYTES = 64L << 20;

    /** Minimum time between two progress updates. */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    private static final int COPY_BUFFER_BYTES = 32 * 1024;

    /**
     * Built once in the constructor with redirects disabled, so each 3xx reaches
     * downloadFollowingRedirects as a plain response.
     */
    public final OkHttpClient client;

    public UpdateDownloader() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(10L, unit);
        builder.readTimeout(30L, unit);
        // Redirects are followed by hand below, so every hop gets the https check.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        // installTrustStore runs before TlsCompat.sslContext is read, so the context it leaves
        // there is the one checked; when that is null the builder keeps OkHttp's default socket
        // factory.
        TlsCompat.installTrustStore();
        SSLContext sslContext = TlsCompat.sslContext;
        if (sslContext != null) {
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            TlsCompat.installTrustStore();
            builder.sslSocketFactory(socketFactory, TlsCompat.trustManager);
        }
        client = builder.build();
    }

    /**
     * Downloads {@code url} to the cache file, resuming a partial download, and returns the file
     * once it matches {@code expectedSize} and {@code expectedSha256}.
     *
     * @param progress  receives progress callbacks; must not be null
     * @param cancelled once true, the download stops and keeps what it has
     * @throws FetchException when the download cannot produce a verified file
     */
    public final File fetchUpdate(Context context, String url,
            long expectedSize, String expectedSha256,
            InstallResultHandler progress, AtomicBoolean cancelled)
            throws FetchException {
        // The final and partial files share one directory, so the later renameTo stays within it.
        File file = getUpdateFile(context);
        File partialFile = new File(file.getParentFile(), "update.apk.part");

        // A verified file from an earlier run is used as it is.
        if (file.isFile()
                && (expectedSize <= 0 || file.length() == expectedSize)
                && expectedSha256.equalsIgnoreCase(sha256Hex(file))) {
            // A size of zero or less skips the length test, but the checksum is always compared;
            // expectedSha256 must be non-null since equalsIgnoreCase is called on it.
            return file;
        }
        // Anything at the final path failed verification.
        deleteFile(file);

        long existing = partialFile.isFile() ? partialFile.length() : 0;
        // Example: with expectedSize 1000, a 400-byte partial is resumed with Range bytes=400-,
        // while a 1000-byte partial is deleted and the fetch starts at 0. With expectedSize zero
        // or less, any non-empty partial is resumed.
        if (existing > 0 && expectedSize > 0 && existing >= expectedSize) {
            // A partial that is not shorter than the file cannot be resumed; start over.
            deleteFile(partialFile);
            existing = 0;
        }

        // False means the server rejected or ignored the range and the partial was deleted; the
        // second call sends no Range header. If it also returns false, the fetch fails with code
        // 2.
        boolean resumed = downloadFollowingRedirects(url, partialFile, existing, expectedSize, progress, cancelled);
        if (!resumed) {
            // The partial file was dropped: the download starts over.
            resumed = downloadFollowingRedirects(url, partialFile, 0, expectedSize, progress, cancelled);
        }
        if (!resumed) {
            throw new FetchException(2, "the download could not be resumed", null);
        }

        // Length and checksum are checked only after the rename, so a bad file is deleted from the
        // final path and the next call starts with no partial at all.
        if (!partialFile.renameTo(file)) {
            throw new FetchException(10, "cannot move the download into place", null);
        }

        if (expectedSize > 0 && file.length() != expectedSize) {
            deleteFile(file);
            throw new FetchException(7,
                    "downloaded " + file.length() + " bytes, expected " + expectedSize, null);
        }
        if (!expectedSha256.equalsIgnoreCase(sha256Hex(file))) {
            deleteFile(file);
            throw new FetchException(7, "checksum mismatch", null);
        }
        Log.i("UpdateDownloader", "Downloaded and verified " + file.length() + " bytes");
        return file;
    }

    /**
     * GETs {@code url}, following at most five redirects. Returns true once the body has been
     * written, false when the partial file was dropped (416, or 200 to a range request) and the
     * caller must start over.
     */
    public final boolean downloadFollowingRedirects(String url, File partialFile,
            long offset, long expectedSize, InstallResultHandler progress,
            AtomicBoolean cancelled) throws FetchException {
        // A Range header is sent only for a nonzero offset, and the same header is repeated on
        // every redirect hop.
        boolean ranged = offset > 0;
        String current = url;
        // hops 0 through 5 allow six requests, the first plus up to five redirect targets; a sixth
        // redirect ends the loop and reaches the throw at the end.
        for (int hops = 0; hops <= 5; hops++) {
            // Only https URLs are fetched, redirect targets included.
            if (current == null || !current.toLowerCase().startsWith("https://")) {
                throw new FetchException(4, ResultCodes.concat("refusing a non-https download from ", current), null);
            }
            Request.Builder request = new Request.Builder();
            request.url(current);
            if (ranged) {
                request.header("Range", "bytes=" + offset + "-");
            }
            Response response = null;
            try {
                response = client.newCall(request.build()).execute();
                int code = response.code();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = response.header("Location");
                    // Location may be relative and is resolved against the URL of the request that
                    // produced this response; resolve yields null for a value it cannot parse.
                    HttpUrl target = location == null ? null : response.request().url().resolve(location);
                    if (target == null) {
                        throw new FetchException(2, "unusable redirect target", null);
                    }
                    current = target.toString();
                    // continue passes through the finally block, so each redirect response is
                    // closed before the next request.
                    continue;
                }
                if (code == 416) {
                    // The range is not satisfiable: drop the partial download.
                    deleteFile(partialFile);
                    return false;
                }
                // Without a range, a 206 is accepted as a normal body, since the next check passes
                // both 200 and 206.
                if (ranged && code == 200) {
                    // The server ignored the range: drop the partial so the caller starts over.
                    deleteFile(partialFile);
                    return false;
                }
                if (code != 200 && code != 206) {
                    throw new FetchException(4, "HTTP " + code + " for " + current, null);
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new FetchException(2, "empty response from " + current, null);
                }
                // Content-Length on a 206 is the length of the remainder.
                long total;
                // Example: offset 400, no expected size and a Content-Length of 600 give total
                // 1000; an unknown length (-1) is clamped to 0, making total equal to offset.
                if (expectedSize > 0) {
                    total = expectedSize;
                } else {
                    long length = Math.max(0, body.contentLength());
                    total = length + offset;
                }
                copyDownload(body.byteStream(), partialFile, ranged, offset, total,
                        progress, cancelled);
                return true;
            } catch (IOException e) {
                // FetchException is caught here as an IOException too, so it is rethrown unchanged
                // to keep its own code instead of being wrapped as code 2.
                if (e instanceof FetchException) {
                    throw (FetchException) e;
                }
                throw new FetchException(2, "download failed: " + current, e);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
        throw new FetchException(2, ResultCodes.concat("too many redirects for ", url), null);
    }

    /**
     * Appends when resuming and counts bytes from offset, so the size cap and the progress figures
     * cover the whole file, not just this response.
     */
    public static void copyDownload(InputStream in, File partialFile, boolean append,
            long offset, long total, InstallResultHandler progress,
            AtomicBoolean cancelled) throws FetchException {
        byte[] buffer = new byte[COPY_BUFFER_BYTES];
        long done = offset;
        // Starting at 0 makes the first chunk always post progress, because the current time is
        // far more than 250 ms past the epoch.
        long lastPost = 0;
        FileOutputStream out;
        try {
            out = new FileOutputStream(partialFile, append);
        } catch (IOException e) {
            Log.w("UpdateDownloader", "Cannot open the download file " + partialFile, e);
            throw new FetchException(10, "cannot open " + partialFile + ": " + e, e);
        }
        try {
            while (true) {
                // Checked before each read; the throw closes the output in the finally block and
                // leaves the bytes written so far for a later resume.
                if (cancelled != null && cancelled.get()) {
                    throw new FetchException(9, "download cancelled", null);
                }
                int read;
                try {
                    read = in.read(buffer);
                } catch (IOException e) {
                    throw new FetchException(2, "connection lost", e);
                }
                if (read == -1) {
                    break;
                }
                done += read;
                // The cap is checked before the write, so the chunk that crosses 64 MiB
                // (67,108,864 bytes, resumed offset included) is never written.
                if (done > MAX_DOWNLOAD_BYTES) {
                    throw new FetchException(7, "download is implausibly large", null);
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    Log.w("UpdateDownloader", "Cannot write to " + partialFile, e);
                    throw new FetchException(10, "cannot write " + partialFile + ": " + e, e);
                }
                long now = System.currentTimeMillis();
                // At most one post per 250 ms; chunks read in between only add to done.
                if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                    UpdateManager manager = progress.manager;
                    UpdateState state = manager.state;
                    // Progress is only reported while the manager is in the downloading phase.
                    if (state.status == 5) {
                        long shownTotal = total > 0 ? total : state.totalBytes;
                        manager.setState(new UpdateState(5, 1, state.manifest, state.variant, done, shownTotal,
                                null, state.checkedAtMillis));
                    }
                    lastPost = now;
                }
            }
            try {
                out.flush();
            } catch (IOException e) {
                throw new FetchException(10, "cannot flush " + partialFile, e);
            }
        } finally {
            closeQuietly(out);
        }
        // An unknown total becomes the byte count, so the final post shows done equal to total.
        if (total <= 0) {
            total = done;
        }
        UpdateManager manager = progress.manager;
        UpdateState state = manager.state;
        // This last post is not throttled, so the final figures reach the manager even when the
        // previous post was under 250 ms ago.
        if (state.status == 5) {
            long shownTotal = total <= 0 ? state.totalBytes : total;
            manager.setState(new UpdateState(5, 1, state.manifest, state.variant, done, shownTotal,
                    null, state.checkedAtMillis));
        }
    }

    /**
     * Returns lowercase hex, or an empty string when SHA-256 is unavailable or the file cannot be
     * read; fetchUpdate compares ignoring case.
     */
    public static String sha256Hex(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.w("UpdateDownloader", "Cannot hash " + file, e);
            return "";
        } finally {
            closeQuietly(in);
        }
        return toHex(digest.digest());
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0x0F removes sign extension from negative bytes: byte 0xFF (-1) gives
            // 'f' then 'f', and 0x0A gives '0' then 'a'.
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    /**
     * Tries the internal cache, then the external cache, writing a probe file into each; if
     * neither passes, the internal cache path is still returned.
     */
    public static File getUpdateFile(Context context) {
        File cache = context.getCacheDir();
        if (isWritableDirectory(cache)) {
            return new File(cache, "update.apk");
        }
        File external = context.getExternalCacheDir();
        if (isWritableDirectory(external)) {
            return new File(external, "update.apk");
        }
        Log.w("UpdateDownloader", "No writable cache directory found; falling back to " + cache);
        return new File(cache, "update.apk");
    }

    public static boolean isWritableDirectory(File directory) {
        if (directory == null) {
            return false;
        }
        // mkdirs returns false when the directory already exists, so isDirectory is checked again
        // to accept one created in the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            return false;
        }
        // The one-byte probe is deleted in finally whether or not the write succeeded; a failed
        // delete is only logged.
        File probe = new File(directory, "write-probe.tmp");
        FileOutputStream out = null;
        boolean writable;
        try {
            out = new FileOutputStream(probe);
            out.write(1);
            writable = true;
        } catch (IOException e) {
            Log.w("UpdateDownloader", "Cache directory is not writable: " + directory, e);
            writable = false;
        } finally {
            closeQuietly(out);
            if (probe.exists() && !probe.delete()) {
                Log.d("UpdateDownloader", "Could not remove the write probe " + probe);
            }
        }
        return writable;
    }

    /**
     * A missing file is a no-op and a failed delete is only logged, so callers carry on either
     * way.
     */
    public static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            Log.w("UpdateDownloader", "Cannot delete " + file);
        }
    }

    /**
     * Accepts null so finally blocks can call it when opening failed; errors from close are
     * dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Ignored: closing is best effort.
        }
    }
}
