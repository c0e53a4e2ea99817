/*
 * Resolves a relative URI reference against a base with the RFC 3986 algorithm, splitting both
 * strings with one regex and then removing dot segments from the merged path. It also holds a
 * null-check helper and a lookup of the app's own package info that turns any lookup failure into
 * null. The helpers share no state.
 */
package com.bumptech.glide;

/** Static helpers: the app's own package info lookup plus small library utilities. */
public final class CommonUtils {

    /** Parts of a URI reference (RFC 3986 appendix B): scheme, authority, path, query, fragment. */
    private static final java.util.regex.Pattern URI_PARTS =
        java.util.regex.Pattern.compile("^(?:([^:/?#]+):)?(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?");

    /** Resolves {@code ref} against {@code base} as RFC 3986 section 5.2 says (null reads as ""). */
    public static android.net.Uri resolveToUri(String base, String ref) {
        // Both strings are split by the same pattern, and matches() must run before group() can be
        // read; after a match, group 3 (the path) is never null, while the other groups are null
        // when their part is absent.
        java.util.regex.Matcher r = URI_PARTS.matcher(ref == null ? "" : ref);
        java.util.regex.Matcher b = URI_PARTS.matcher(base == null ? "" : base);
        r.matches();
        b.matches();
        String scheme = r.group(1);
        String authority = r.group(2);
        String path = r.group(3);
        String query = r.group(4);
        if (scheme == null) {
            scheme = b.group(1);
            if (authority == null) {
                authority = b.group(2);
                // An empty reference path keeps the base path and also the base query, unless the
                // reference has its own query; the fragment always comes from the reference alone.
                if (path.isEmpty()) {
                    path = b.group(3);
                    query = query != null ? query : b.group(4);
                } else if (!path.startsWith("/")) {
                    String basePath = b.group(3);
                    path = (authority != null && basePath.isEmpty())
                        ? "/" + path
                        : basePath.substring(0, basePath.lastIndexOf('/') + 1) + path;
                }
            }
        }
        StringBuilder out = new StringBuilder();
        if (scheme != null) {
            out.append(scheme).append(':');
        }
        if (authority != null) {
            out.append("//").append(authority);
        }
        out.append(removeDotSegments(path));
        if (query != null) {
            out.append('?').append(query);
        }
        if (r.group(5) != null) {
            out.append('#').append(r.group(5));
        }
        return android.net.Uri.parse(out.toString());
    }

    /**
     * Drops '.' and '..' segments. '/a/b/../c/./' splits into a, b, .., c, . and '' (limit -1
     * keeps the empty ends) and leaves '/a/c/'. A '..' with nothing kept is dropped, and a dot
     * segment at the end leaves a trailing slash.
     */
    private static String removeDotSegments(String path) {
        boolean absolute = path.startsWith("/");
        String[] segments = path.split("/", -1);
        java.util.ArrayList<String> kept = new java.util.ArrayList<>();
        for (int i = absolute ? 1 : 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            if (segment.equals("..") && !kept.isEmpty()) {
                kept.remove(kept.size() - 1);
            }
            if (segment.equals(".") || segment.equals("..")) {
                if (last) {
                    kept.add("");
                }
            } else {
                kept.add(segment);
            }
        }
        return (absolute ? "/" : "") + String.join("/", kept);
    }

    /** Null check: throws NullPointerException with {@code message} when {@code value} is null. */
    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /** The app's own PackageInfo, or null when the package manager does not know it. */
    public static android.content.pm.PackageInfo getPackageInfo(android.content.Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
