// Stand-in for the HTTP client library: hands on to okhttp3
package app.transform;

public abstract class ResponseBody {
}
