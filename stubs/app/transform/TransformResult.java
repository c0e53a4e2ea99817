// Stand-in for the HTTP client library: what a transformer (interceptor) returns.
package app.transform;

public interface TransformResult {
}
