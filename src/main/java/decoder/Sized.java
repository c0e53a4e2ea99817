/*
 * Declares a cache key that reports an int size for given options.
 */
package decoder;

public interface Sized extends CacheKey {
  int getSize(Options options);
}
