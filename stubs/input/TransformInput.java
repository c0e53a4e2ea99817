// Stand-in for the HTTP client library: what a transformer (interceptor) is given.
package input;

public interface TransformInput {
}
