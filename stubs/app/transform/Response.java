// Stand-in for the HTTP client library: hands on to okhttp3
package app.transform;

import java.io.Closeable;

public class Response implements Closeable {
  public final okhttp3.Response response;
  public final int code;
  public final ResponseBody body;

  public Response(okhttp3.Response response) {
    this.response = response;
    this.code = response.code();
    okhttp3.ResponseBody b = response.body();
    this.body = b == null ? null : new SizedResponseBody(b.contentLength(), b.source());
  }

  /** The header's value, or null when the response has none. */
  public static String header(Response response, String name) {
    return response.response.header(name);
  }

  @Override
  public void close() {
    response.close();
  }
}
