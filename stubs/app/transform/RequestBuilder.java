// Stand-in for the HTTP client library: hands on to okhttp3
package app.transform;

import okhttp3.Request;

public class RequestBuilder {
  private final Request.Builder builder = new Request.Builder();

  /** Throws IllegalArgumentException for a URL that is not http(s). */
  public final RequestBuilder url(String url) {
    builder.url(url);
    return this;
  }

  public final RequestBuilder header(String name, String value) {
    builder.header(name, value);
    return this;
  }

  public final Request build() {
    return builder.build();
  }
}
