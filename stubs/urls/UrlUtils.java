// Stand-in for the HTTP client library: hands on to okhttp3
package urls;

import java.io.IOException;

import okhttp3.HttpUrl;

public final class UrlUtils {
  private UrlUtils() {}

  /** Resolves a (possibly relative) Location against base; IOException when either is unusable. */
  public static String resolve(String base, String location) throws IOException {
    HttpUrl baseUrl = base == null ? null : HttpUrl.parse(base);
    HttpUrl resolved = baseUrl == null || location == null ? null : baseUrl.resolve(location);
    if (resolved == null) {
      throw new IOException("cannot resolve redirect " + location + " against " + base);
    }
    return resolved.toString();
  }
}
