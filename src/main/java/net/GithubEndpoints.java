/*
 * Decides whether an update manifest URL may be fetched, and turns a redirect's Location into an
 * absolute URL. Both methods are stateless and share only the fixed host list. A relative Location
 * has no host of its own, so resolveRedirect gives the absolute form that isAllowedManifestUrl can
 * then judge.
 */
package net;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/** The hosts the update manifest may be fetched from: GitHub and the hosts its release downloads redirect to. */
public final class GithubEndpoints {

    /**
     * Hosts are compared whole after lower-casing, so a subdomain such as api.github.com does not
     * match.
     */
    private static final List<String> ALLOWED_HOSTS =
            Arrays.asList("github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com");

    private GithubEndpoints() {
    }

    /** True only for an https URL on the default port of an allowed host. */
    public static boolean isAllowedManifestUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                    && ALLOWED_HOSTS.contains(host.toLowerCase()) && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException e) {
            // A string that is not a valid URI is refused here instead of passing the parse error
            // on.
            return false;
        }
    }

    /** Resolves a redirect's Location, which may be relative, against the URL that answered. */
    public static String resolveRedirect(String base, String location) throws IOException {
        if (base == null || location == null) {
            throw new IOException("redirect without a Location from " + base);
        }
        try {
            return new URI(base).resolve(new URI(location.trim())).toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("unusable redirect " + location + " from " + base, e);
        }
    }
}
