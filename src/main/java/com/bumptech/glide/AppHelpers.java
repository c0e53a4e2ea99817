/*
 * Unrelated static helpers with no shared state. The update check reads package data from
 * PackageManager and compares the downloaded archive with the installed app, while the storage
 * helpers choose a folder and a permission test by API level.
 */
package com.bumptech.glide;

/**
 * Static helpers: the API 33 check of the back-invoked callback plus the app's own update-verdict,
 * playlist-folder and storage-permission helpers.
 */
public final class AppHelpers {

    /** Whether the platform back-invoked API is there (API 33 and later). */
    public static boolean isAtLeastT() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Verdict on a downloaded update APK against the installed app: 1 accepted, 2 unreadable
     * archive, 3 archive unsigned, 4 installed signers unreadable, 5 signer mismatch, 6 another
     * package, 7 not the expected (newer) version.
     */
    public static int verifyUpdateApk(android.content.Context context, java.io.File apk, int expectedVersionCode) {
        android.content.pm.PackageManager pm = context.getPackageManager();
        // From API 28 both signing flags are requested, so signers can fall back to the legacy
        // signatures when signingInfo gives none.
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES | android.content.pm.PackageManager.GET_SIGNATURES
                : android.content.pm.PackageManager.GET_SIGNATURES;
        android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), flags);
        // Checks run in a fixed order and the first failure decides: unreadable, wrong package,
        // wrong version, unsigned archive, unreadable installed signers, then mismatch.
        if (archive == null) {
            return 2;
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            return 6;
        }
        android.content.pm.PackageInfo installed;
        try {
            installed = pm.getPackageInfo(context.getPackageName(), flags);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // A missing installed package skips the newer-than check but later yields verdict 4.
            installed = null;
        }
        // The archive must equal expectedVersionCode and be newer than the installed app: expected
        // 42 with installed 41 passes, while installed 42 gives 7.
        if (archive.versionCode != expectedVersionCode
                || (installed != null && archive.versionCode <= installed.versionCode)) {
            return 7;
        }
        java.util.Set<android.content.pm.Signature> archiveSigners = signers(archive);
        if (archiveSigners.isEmpty()) {
            return 3;
        }
        java.util.Set<android.content.pm.Signature> installedSigners =
                installed != null ? signers(installed) : java.util.Collections.emptySet();
        if (installedSigners.isEmpty()) {
            return 4;
        }
        // Set equality ignores order but needs the same signers on both sides; an extra signer on
        // either side gives 5.
        return archiveSigners.equals(installedSigners) ? 1 : 5;
    }

    /**
     * Prefers the current-contents signers from signingInfo on API 28 and later, else the legacy
     * signatures; no signatures at all give an empty set.
     */
    private static java.util.Set<android.content.pm.Signature> signers(android.content.pm.PackageInfo info) {
        android.content.pm.Signature[] signatures = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        }
        if (signatures == null || signatures.length == 0) {
            signatures = info.signatures;
        }
        return signatures == null ? java.util.Collections.emptySet()
                : new java.util.HashSet<>(java.util.Arrays.asList(signatures));
    }

    /** The playlist drop folder shown to the user: the app's external files folder "playlists", created if needed. */
    public static java.io.File getPlaylistFolder(android.content.Context context) {
        java.io.File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and then the folder
        // goes under the internal files directory.
        java.io.File folder = new java.io.File(base != null ? base : context.getFilesDir(), "playlists");
        folder.mkdirs();
        return folder;
    }

    /** Whether the playlist scan may read shared storage: all-files access from R, the read grant from M. */
    public static boolean canReadSharedStorage(android.content.Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return android.os.Environment.isExternalStorageManager();
        }
        // Below API 23 read access is granted at install, so the answer there is always true.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                || context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
