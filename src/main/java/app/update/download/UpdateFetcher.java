package app.update.download;

import app.transform.a0_2;
import app.transform.d0_2;
import app.transform.e0_2;
import app.transform.f0_2;
import app.transform.x_2;
import app.transform.y_2;

import android.util.Log;

import net.GithubEndpoints;

import app.tls.TlsCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Production {@link UpdateSource}: downloads the release's small {@code update.json} manifest,
 * refusing to follow anything off the GitHub allow-list, including across redirects.
 */
public final class UpdateFetcher implements UpdateSource {

  private static final String TAG = "HttpUpdateFetcher";

  private static final String MANIFEST_ENDPOINT =
      "https://github.com/example-user/example-app/releases/latest/download/update.json";

  private static final long CONNECT_TIMEOUT_SECONDS = 5;
  private static final long READ_TIMEOUT_SECONDS = 10;

  // Redirect hops followed before giving up.
  private static final int MAX_REDIRECTS = 5;
  private static final long MAX_BODY_BYTES = 64 * 1024;

  public static final Charset UTF8 = Charset.forName("UTF-8");

  public final y_2 client;

  public UpdateFetcher() {
    x_2 builder = new x_2();
    builder.u = b6.b_2.b(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    builder.v = b6.b_2.b(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    // Redirects are followed by hand so each hop is checked against the allow-list.
    builder.h = false;
    builder.i = false;
    // If TlsCompat leaves no SSLContext, the client keeps its default socket factory.
    TlsCompat.init();
    SSLContext sslContext = TlsCompat.sslContext;
    if (sslContext != null) {
      SSLSocketFactory socketFactory = sslContext.getSocketFactory();
      TlsCompat.init();
      builder.a(socketFactory, TlsCompat.trustManager);
    }
    client = new y_2(builder);
  }

  @Override
  public final String fetch() throws IOException {
    // The same exception is rethrown, so an HttpStatusException keeps its type for the caller.
    try {
      return fetchManifest();
    } catch (IOException e) {
      // Log which endpoint failed and why, then let the caller handle it.
      Log.w(TAG, "Update fetch failed for " + MANIFEST_ENDPOINT + ": " + e);
      throw e;
    }
  }

  // Walks the redirect chain off the fixed endpoint, throws HttpStatusException on an unexpected
  // status and refuses a redirect hop off the allow-list.
  public final String fetchManifest() throws IOException {
    String url = MANIFEST_ENDPOINT;
    if (!GithubEndpoints.isAllowedManifestUrl(url)) {
      throw new IOException("refusing to fetch an update from outside GitHub: " + url);
    }
    // hops runs from 0 to 5: the first request plus at most five redirects, six responses in all.
    for (int hops = 0; hops <= MAX_REDIRECTS; hops++) {
      a0_2 requestBuilder = new a0_2();
      requestBuilder.e(url);
      requestBuilder.b("Accept", "application/json");
      j.x_2 request = requestBuilder.a();
      d0_2 response = new e6.j_2(client, request, false).e();
      try {
        int code = response.n;
        // Only these redirect codes are followed; any other non-200 status, 304 included, throws
        // HttpStatusException.
        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
          // Location may be relative; resolve it against the current url, then check it
          // against the allow-list before fetching.
          url = GithubEndpoints.resolveRedirect(url, d0_2.t(response, "Location"));
          if (!GithubEndpoints.isAllowedManifestUrl(url)) {
            throw new IOException("refusing to fetch an update from outside GitHub: " + url);
          }
          // continue still runs the finally block, so each redirect response is closed before the
          // next request.
          continue;
        }
        if (code != 200) {
          throw new HttpStatusException(url, code);
        }

        f0_2 body = response.q;
        if (body == null) {
          throw new IOException("empty update response from " + url);
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(readBounded(((e0_2) body).m.s(), MAX_BODY_BYTES), UTF8);
      } finally {
        response.close();
      }
    }
    throw new IOException("too many redirects for " + MANIFEST_ENDPOINT);
  }

  // Reads the whole body, but refuses anything larger than maxBytes rather than hand it to the
  // parser.
  private static byte[] readBounded(InputStream in, long maxBytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    long total = 0;
    int read;
    while ((read = in.read(chunk)) != -1) {
      // The total is checked before writing, so a body of exactly 65536 bytes passes and one of
      // 65537 throws without being read to the end.
      total += read;
      if (total > maxBytes) {
        throw new IOException("update manifest is larger than " + maxBytes + " bytes");
      }
      out.write(chunk, 0, read);
    }
    return out.toByteArray();
  }
}
