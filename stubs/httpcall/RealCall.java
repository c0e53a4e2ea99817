// Stand-in for the HTTP client library: hands on to okhttp3
package httpcall;

import app.transform.HttpClient;
import app.transform.Response;

import java.io.IOException;

import okhttp3.Request;

public class RealCall {
  private final HttpClient client;
  private final Request request;

  public RealCall(HttpClient client, Request request, boolean forWebSocket) {
    this.client = client;
    this.request = request;
  }

  public final Response execute() throws IOException {
    return new Response(client.client.newCall(request).execute());
  }
}
