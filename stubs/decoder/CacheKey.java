// Stand-in for the image loader's encoder marker type.
package decoder;

public interface CacheKey {
}
