// Stand-in for androidx.core.content.FileProvider: serves files under the roots named in its paths XML as content URIs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import r.SimplePathStrategy;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";
    /** The roots configured for {@code authority}, read from the provider's paths XML. */
    public static SimplePathStrategy getPathStrategy(Context context, String authority) {
        try {
            // This stub parses the paths XML anew on every call; the library caches one strategy
            // per authority.
            return parse(context, authority);
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        }
    }

    private static SimplePathStrategy parse(Context context, String authority)
            throws IOException, org.xmlpull.v1.XmlPullParserException {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA);
        if (in == null) {
            throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
        }
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        int type;
        while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = in.getName();
            String name = in.getAttributeValue(null, "name");
            String path = in.getAttributeValue(null, "path");
            File base = null;
            // Only cache-path roots are read here; other tags the library knows, such as
            // files-path, external-path and root-path, are skipped.
            if ("cache-path".equals(tag)) {
                base = context.getCacheDir();
            }
            if (base != null && name != null) {
                File root = path == null ? base : new File(base, path);
                strategy.mRoots.put(name, root.getCanonicalFile());
            }
        }
        in.close();
        return strategy;
    }

    /** The file a content URI of this provider names; only files inside a configured root. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        SimplePathStrategy strategy = getPathStrategy(getContext(), uri.getAuthority());
        String path = uri.getEncodedPath();
        int slash = path.indexOf('/', 1);
        if (slash < 0) {
            throw new FileNotFoundException("No root in " + uri);
        }
        File root = strategy.mRoots.get(Uri.decode(path.substring(1, slash)));
        if (root == null) {
            // An unknown root gives FileNotFoundException in this stub, so query returns null and
            // delete returns 0; the library throws IllegalArgumentException instead.
            throw new FileNotFoundException("Unable to find configured root for " + uri);
        }
        try {
            File file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // There are no setup checks in this stub; the library's attachInfo throws
        // SecurityException when the provider is exported or does not grant URI permissions.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        // Projected columns other than display name and size stay as null cells here; the library
        // leaves them out of the cursor.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
