/*
 * Streams a downloaded APK into a PackageInstaller session and commits it with a broadcast
 * PendingIntent whose verdict InstallStatusReceiver handles. The static fields are shared with
 * that receiver: installReceiver holds the one registered receiver, installListener gets results
 * through notifyInstallListener, installState keeps the last failure code, and pendingFile with
 * retryAttempted drive a single UI retry through startInstallActivity and getFileUri. installApk
 * must register the receiver before it commits, and terminal results clear the retry state. The
 * class also carries standalone helpers for media DataSpecs, emoji font lookup, calendars, padded
 * number strings and font metadata parsing.
 */
package app.update.download;

import a0.AllViewsBlock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.emoji2.text.DefaultEmojiCompatConfigHelper_API19;
import androidx.emoji2.text.DefaultEmojiCompatConfigHelper_API28;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.FontRequestMetadataLoader;

import com.melvedor.player.R;

import d1.Representation;

import f0.PoolingContainerListenerHolder;

import j.FontRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import v0.DataSpec;

/**
 * Installs the downloaded update through a PackageInstaller session. When the
 * session cannot be used, the package installer UI is opened instead.
 */
public abstract class ApkInstaller {

    static final String TAG = "ApkInstaller";

    /**
     * Result codes passed to InstallResultHandler.onInstallResult; SUCCESS and FAILURE are
     * terminal and reset the retry state in notifyInstallListener.
     */
    static final int RESULT_PENDING_USER_ACTION = 1;
    static final int RESULT_SUCCESS = 2;
    static final int RESULT_FAILURE = 3;
    static final int RESULT_RETRYING_WITH_UI = 4;

    /**
     * Local failure codes returned by failureCode and stored in installState; their values 7 to 13
     * do not overlap the RESULT_ codes 1 to 4.
     */
    static final int INSTALL_FAILED_INVALID_APK = 7;
    static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = 8;
    static final int INSTALL_FAILED_ABORTED = 9;
    static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 10;
    static final int INSTALL_FAILED_BLOCKED = 11;
    static final int INSTALL_FAILED_USER_RESTRICTED = 12;
    static final int INSTALL_FAILED_INTERNAL_ERROR = 13;

    /**
     * Shared by the commit PendingIntent and the receiver's IntentFilter; both must use this exact
     * string or the verdict is never delivered.
     */
    private static final String INSTALL_ACTION = "com.melvedor.player.update.INSTALL_STATUS";

    /**
     * Replaced under the class lock in installApk and set back to null by
     * unregisterInstallReceiver.
     */
    public static InstallStatusReceiver installReceiver;

    public static InstallResultHandler installListener;

    /**
     * Starts at 1 and is overwritten with a failureCode value by the receiver on each failed
     * verdict.
     */
    public static int installState = 1;

    /**
     * APK reopened by the receiver's UI retry; installApk does not set it, so the caller must
     * assign it before committing, otherwise startInstallActivity returns false and the failure is
     * reported.
     */
    public static File pendingFile;

    /**
     * Set once a UI retry has been tried, so a second failing verdict reports RESULT_FAILURE
     * instead of retrying again.
     */
    public static boolean retryAttempted;

    /**
     * Opens this app's own page in system settings; the data must use the package: scheme with the
     * app's package name.
     */
    public static Intent createSettingsIntent(Context context) {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.setData(Uri.parse("package:" + context.getPackageName()));
        return settings;
    }

    /**
     * Builds a request for the byte range given by range, resolved against baseUri; the cache key
     * is the source's own key when set, otherwise the range resolved against the first base URL,
     * so baseUrls must not be empty in that case.
     */
    public static DataSpec buildSpec(Representation source, String baseUri, d1.RangedUri range, int flags) {
        DataSpec.Builder builder = new DataSpec.Builder();
        builder.uri = com.bumptech.glide.CommonUtils.resolveToUri(baseUri, range.referenceUri);
        builder.position = range.start;
        builder.length = range.length;
        String key = source.getCacheKey();
        builder.setKey(key == null ? range.resolveUri(((d1.BaseUrl) source.baseUrls.get(0)).url).toString() : key);
        builder.setFlags(flags);
        builder.setHttpRequestHeaders();
        return builder.build();
    }

    /**
     * Walks every view yielded by AllViewsBlock for view and attaches an empty
     * PoolingContainerListenerHolder under the pooling tag to any view that lacks one.
     */
    public static final void callPoolingContainerRelease(View view) {
        l5.RestrictedSuspendLambda sequence = new AllViewsBlock(view, null);
        v5.SequenceBuilderIterator iterator = new v5.SequenceBuilderIterator();
        iterator.nextStep = sequence.create(iterator, iterator);
        while (iterator.hasNext()) {
            View child = (View) iterator.next();
            PoolingContainerListenerHolder holder = (PoolingContainerListenerHolder) child.getTag(R.id.pooling_container_listener_holder_tag);
            if (holder == null) {
                holder = new PoolingContainerListenerHolder();
                child.setTag(R.id.pooling_container_listener_holder_tag, holder);
            }
            ArrayList listeners = holder.listeners;
            int last = listeners.size() - 1;
            if (-1 < last) {
                a0.Intrinsics.checkNotNull(listeners.get(last));
                throw new NullPointerException();
            }
        }
    }

    /**
     * canRequestPackageInstalls exists only from O on; earlier releases have no per-app install
     * grant to check, so true is returned.
     */
    public static boolean isInstallPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        boolean granted;
        try {
            granted = context.getPackageManager().canRequestPackageInstalls();
        } catch (RuntimeException e) {
            // An unreadable state is treated as granted
            Log.w(TAG, "Cannot read the install permission state", e);
            granted = true;
        }

        return granted;
    }

    /**
     * Only IOException is swallowed, so a failing close in a finally block or on the abandon path
     * cannot replace the error already being thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            // Guard: nothing to release when the stream was never opened
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null when no system-app provider answers the emoji font action or its package cannot
     * be found while its signatures are read; otherwise the config loads the font through that
     * provider, pinned to its signing certificates. The signature helper is chosen by API level, P
     * and later using the API28 variant.
     */
    public static FontRequestEmojiCompatConfig createEmojiConfig(Context context) {
        b.DefaultEmojiCompatConfigHelper helper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? new DefaultEmojiCompatConfigHelper_API28(3) : new DefaultEmojiCompatConfigHelper_API19(3);
        PackageManager packageManager = context.getPackageManager();
        com.bumptech.glide.CommonUtils.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        // The first provider that belongs to a system app is used
        ProviderInfo provider = null;
        for (ResolveInfo resolveInfo : packageManager.queryIntentContentProviders(intent, 0)) {
            ProviderInfo candidate = resolveInfo.providerInfo;
            if (candidate == null) {
                continue;
            }
            ApplicationInfo applicationInfo = candidate.applicationInfo;
            if (applicationInfo != null
                    && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                provider = candidate;
                break;
            }
        }
        FontRequest fontRequest;
        if (provider != null) {
            try {
                String authority = provider.authority;
                String packageName = provider.packageName;
                Signature[] signatures = helper.getSigningSignatures(packageManager, packageName);
                ArrayList certificates = new ArrayList<>();
                for (Signature signature : signatures) {
                    certificates.add(signature.toByteArray());
                }
                // All signatures go into one certificate set, so the FontRequest receives a list
                // with exactly one entry.
                List certificateSets = Collections.singletonList(certificates);
                fontRequest = new FontRequest(authority, packageName, "emojicompat-emoji-font", certificateSets);
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
                fontRequest = null;
            }
        } else {
            fontRequest = null;
        }
        return fontRequest != null ? new FontRequestEmojiCompatConfig(new FontRequestMetadataLoader(context, fontRequest)) : null;
    }

    /**
     * Returns from through to inclusive, padded to at least two digits: twoDigitRange(0, 3) gives
     * 00, 01, 02, 03, and 100 stays 100. With to equal to from - 1 the array is empty.
     */
    public static String[] twoDigitRange(int from, int to) {
        String[] values = new String[to - from + 1];
        for (int value = from; value <= to; value++) {
            values[value - from] = String.format("%02d", Integer.valueOf(value));
        }
        return values;
    }

    /**
     * Copies only the instant: the copy uses the default time zone with locale's rules, not
     * calendar's zone. A null calendar yields the current time.
     */
    public static Calendar copyCalendar(Calendar calendar, Locale locale) {
        if (calendar == null) {
            return Calendar.getInstance(locale);
        }
        long timeInMillis = calendar.getTimeInMillis();
        Calendar copy = Calendar.getInstance(locale);
        copy.setTimeInMillis(timeInMillis);
        return copy;
    }

    /**
     * Stops receiving installer verdicts.
     */
    public static synchronized void unregisterInstallReceiver(Context context) {
        // Static synchronized, so this holds the same class lock installApk takes when it swaps in
        // a new receiver.
        InstallStatusReceiver receiver = installReceiver;
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered or is already released
        }
        // Cleared even when unregistering threw, so the next call returns early instead of trying
        // again.
        installReceiver = null;
    }

    /**
     * Copies file into a new full-install session for this package, then commits it; the result
     * arrives later at InstallStatusReceiver. If the copy fails the session is abandoned and the
     * IOException is rethrown.
     */
    public static void installApk(Context context, File file) throws IOException {
        PackageManager packageManager = context.getPackageManager();
        PackageInstaller packageInstaller = packageManager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            // The declared length lets the installer check for enough space; the stream name only
            // has to be unique within this session.
            OutputStream out = session.openWrite("litetv-update", 0, file.length());
            try {
                InputStream inputStream = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    closeQuietly(inputStream);
                }
                // fsync runs before the stream is closed so the written bytes are on disk before
                // the session is committed.
                session.fsync(out);
            } finally {
                closeQuietly(out);
            }
        } catch (IOException e) {
            // A failed write leaves an unusable session behind
            session.abandon();
            closeQuietly(session);
            throw e;
        }
        // Arm the receiver before committing so that a fast result cannot race ahead
        synchronized (ApkInstaller.class) {
            // Drops any receiver left from an earlier install so only one is registered; the call
            // reenters the class lock already held here.
            unregisterInstallReceiver(context);
            InstallStatusReceiver receiver = new InstallStatusReceiver();
            installReceiver = receiver;
            r.ContextCompat.registerReceiver(context, receiver, new IntentFilter(INSTALL_ACTION));
        }
        // The session id as request code keeps each commit's PendingIntent distinct, setPackage
        // limits the broadcast to this app, and FLAG_MUTABLE lets the installer add the status
        // extras.
        session.commit(PendingIntent.getBroadcast(context, sessionId,
                new Intent(INSTALL_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        // Released only once committed: a closed session object can no longer be committed.
        closeQuietly(session);
    }

    /**
     * Maps package installer verdicts onto the local failure constants,
     * including messages that the numeric status does not expose.
     */
    static int failureCode(int status, String message) {
        // A null message becomes empty so the text checks below cannot throw.
        if (message == null) {
            message = "";
        }
        // The text check is applied before the status: a message containing RESTRICTED with status
        // STATUS_FAILURE_STORAGE still yields INSTALL_FAILED_USER_RESTRICTED.
        if (message.contains("USER_RESTRICTED") || message.contains("RESTRICTED")) {
            return INSTALL_FAILED_USER_RESTRICTED;
        }
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return INSTALL_FAILED_BLOCKED;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return INSTALL_FAILED_ABORTED;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return INSTALL_FAILED_INVALID_APK;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return INSTALL_FAILED_UPDATE_INCOMPATIBLE;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return INSTALL_FAILED_INSUFFICIENT_STORAGE;
            // Statuses not listed, such as STATUS_FAILURE or the Integer.MIN_VALUE the receiver
            // uses for a missing extra, map to the internal error code.
            default:
                return INSTALL_FAILED_INTERNAL_ERROR;
        }
    }

    /**
     * Opens the system installer activity on file and returns false instead of throwing when the
     * URI cannot be built or no activity starts; the receiver then reports the failure.
     */
    public static boolean startInstallActivity(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // This MIME type is what routes the view intent to a package installer.
            intent.setDataAndType(getFileUri(context, file), "application/vnd.android.package-archive");
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The installer needs permission to read the content URI
                flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            }
            intent.setFlags(flags);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "No installer could be opened for " + file, e);
            return false;
        }
    }

    /**
     * Returns a URI for {@code file} that the installer can read.
     * <p>
     * From N on, the FileProvider's configured roots are searched and the URI is derived
     * from the longest root path that contains the file.
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority must match the FileProvider declared as package name plus .fileprovider,
        // or no path strategy is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            r.SimplePathStrategy strategy = FileProvider.getPathStrategy(context, context.getPackageName() + ".fileprovider");
            String canonicalPath;
            try {
                // The canonical form resolves symlinks and dot segments before the prefix
                // comparison below.
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
            }
            Map.Entry bestRoot = null;
            for (Object item : strategy.mRoots.entrySet()) {
                Map.Entry root = (Map.Entry) item;
                String rootPath = ((File) root.getValue()).getPath();
                // The longest matching root wins: with roots /data/x/files and
                // /data/x/files/updates, the file /data/x/files/updates/a.apk maps to the second.
                if (canonicalPath.startsWith(rootPath)
                        && (bestRoot == null || rootPath.length() > ((File) bestRoot.getValue()).getPath().length())) {
                    bestRoot = root;
                }
            }
            if (bestRoot == null) {
                throw new IllegalArgumentException(a0.Intrinsics.stringPlus("Failed to find configured root that contains ",
                        canonicalPath));
            }
            String rootPath = ((File) bestRoot.getValue()).getPath();
            // Strips the root and its separator: root /data/x/files/updates and path
            // /data/x/files/updates/a.apk give a.apk; a root already ending in a slash is stripped
            // without the extra character.
            String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                    : canonicalPath.substring(rootPath.length() + 1);
            // The root name is encoded whole while the relative path keeps its slashes, giving for
            // example updates/a.apk under the provider's authority.
            String encodedPath = Uri.encode((String) bestRoot.getKey()) + "/" + Uri.encode(relativePath, "/");
            return new Uri.Builder().scheme("content").authority(strategy.mAuthority).encodedPath(encodedPath).build();
        }
        // Below N the installer reads a world-readable file directly
        if (!file.setReadable(true, false)) {
            Log.w(TAG, "Could not make the download readable: " + file);
        }
        return Uri.fromFile(file);
    }

    /**
     * A null listener skips only the callback; the reset below still runs.
     */
    public static void notifyInstallListener(InstallResultHandler listener, int result) {
        if (listener != null) {
            listener.onInstallResult(result);
        }
        // Terminal verdicts drop the session state so the next update starts clean
        if (result == RESULT_SUCCESS || result == RESULT_FAILURE) {
            pendingFile = null;
            retryAttempted = false;
        }
    }

    /**
     * Reads a big-endian font's table directory from a duplicate of mappedBuffer, leaving the
     * caller's position untouched, finds the meta table, then its first map entry with one of two
     * tags, and returns a MetadataList rooted at that entry's data. More than 100 tables, no meta
     * table, or no matching entry raise IOException.
     */
    public static j0.MetadataList readMetadata(MappedByteBuffer mappedBuffer) throws IOException {
        ByteBuffer buffer = mappedBuffer.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(buffer.position() + 4);
        // After the 4-byte sfnt version comes the unsigned 16-bit table count; the 6 bytes skipped
        // next are the search fields.
        int tableCount = buffer.getShort() & 0xffff;
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }
        ((Buffer) buffer).position(buffer.position() + 6);
        long metaOffset = -1L;
        // Each 16-byte table record holds tag, checksum, offset and length; only the tag and
        // offset are kept.
        for (int i = 0; i < tableCount; i++) {
            int tag = buffer.getInt();
            ((Buffer) buffer).position(buffer.position() + 4);
            long offset = buffer.getInt() & 0xffffffffL;
            ((Buffer) buffer).position(buffer.position() + 4);
            // 'meta' table
            if (1835365473 == tag) {
                metaOffset = offset;
                break;
            }
        }
        if (metaOffset != -1L) {
            // Table offsets count from the start of the font, so the jump is made relative to the
            // current position, and 12 header bytes are then skipped before the map count.
            int skip = (int) (metaOffset - buffer.position());
            ((Buffer) buffer).position(buffer.position() + skip);
            ((Buffer) buffer).position(buffer.position() + 12);
            long mapCount = buffer.getInt() & 0xffffffffL;
            // Each data map holds a tag, an offset relative to the meta table, and a length that
            // is read and discarded.
            for (int i = 0; i < mapCount; i++) {
                int tag = buffer.getInt();
                long dataOffset = buffer.getInt() & 0xffffffffL;
                buffer.getInt();
                // 'Emji' or 'emji' entry
                if (1164798569 != tag && 1701669481 != tag) {
                    continue;
                }
                ((Buffer) buffer).position((int) (dataOffset + metaOffset));
                j0.MetadataList metadata = new j0.MetadataList();
                // The payload is little-endian, unlike the font tables, and its first int is the
                // offset from here to the root object.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int rootOffset = buffer.getInt(buffer.position());
                int root = buffer.position() + rootOffset;
                metadata.bb = buffer;
                metadata.bb_pos = root;
                // The root's first int is a signed distance back to its layout table, whose first
                // short is stored in vtable_size.
                int vtable = metadata.vtable_start = root - buffer.getInt(root);
                metadata.vtable_size = metadata.bb.getShort(vtable);
                return metadata;
            }
        }
        // Reached when no meta table was found or none of its maps carries a matching tag.
        throw new IOException("Cannot read metadata.");
    }
}
