package app.update.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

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

  public final OkHttpClient client;

  public UpdateFetcher() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    builder.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    // Redirects are followed by hand so each hop is checked against the allow-list.
    builder.followRedirects(false);
    builder.followSslRedirects(false);
    // If TlsCompat leaves no SSLContext, the client keeps its default socket factory.
    TlsCompat.installTrustStore();
    SSLContext sslContext = TlsCompat.sslContext;
    if (sslContext != null) {
      SSLSocketFactory socketFactory = sslContext.getSocketFactory();
      TlsCompat.installTrustStore();
      builder.sslSocketFactory(socketFactory, TlsCompat.trustManager);
    }
    client = builder.build();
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
      Request.Builder requestBuilder = new Request.Builder();
      requestBuilder.url(url);
      requestBuilder.header("Accept", "application/json");
      Response response = client.newCall(requestBuilder.build()).execute();
      try {
        int code = response.code();
        // Only these redirect codes are followed; any other non-200 status, 304 included, throws
        // HttpStatusException.
        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
          // Location may be relative; resolve it against the current url, then check it
          // against the allow-list before fetching.
          url = GithubEndpoints.resolveRedirect(url, response.header("Location"));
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

        ResponseBody body = response.body();
        if (body == null) {
          throw new IOException("empty update response from " + url);
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(readBounded(body.byteStream(), MAX_BODY_BYTES), UTF8);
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
