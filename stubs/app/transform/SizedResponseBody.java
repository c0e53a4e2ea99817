// Stand-in for the HTTP client library: hands on to okhttp3
package app.transform;

import okio.BufferedSource;

public class SizedResponseBody extends ResponseBody {
  /** -1 when unknown. */
  public final long contentLength;
  public final BufferedSource source;

  public SizedResponseBody(long contentLength, BufferedSource source) {
    this.contentLength = contentLength;
    this.source = source;
  }
}
