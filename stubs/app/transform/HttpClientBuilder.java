// Stand-in for the HTTP client library: hands on to okhttp3
package app.transform;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClientBuilder {
  public int connectTimeout = 10_000;
  public int readTimeout = 10_000;
  public boolean followRedirects = true;
  public boolean followSslRedirects = true;
  public SSLSocketFactory socketFactory;
  public X509TrustManager trustManager;

  public final HttpClientBuilder sslSocketFactory(SSLSocketFactory factory, X509TrustManager manager) {
    socketFactory = factory;
    trustManager = manager;
    return this;
  }
}
