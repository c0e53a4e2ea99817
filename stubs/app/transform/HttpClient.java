// Stand-in for the HTTP client library: hands on to okhttp3
package app.transform;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClient {
  public final OkHttpClient client;

  public HttpClient(HttpClientBuilder builder) {
    OkHttpClient.Builder b = new OkHttpClient.Builder()
        .connectTimeout(builder.connectTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(builder.readTimeout, TimeUnit.MILLISECONDS)
        .followRedirects(builder.followRedirects)
        .followSslRedirects(builder.followSslRedirects);
    if (builder.socketFactory != null && builder.trustManager != null) {
      b.sslSocketFactory(builder.socketFactory, builder.trustManager);
    }
    client = b.build();
  }
}
