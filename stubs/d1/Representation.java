// Stand-in for the media engine library (segmented streaming): a representation with its base URLs and cache key.
package d1;

import java.util.List;

public class Representation {
    /** Base URLs (d1.BaseUrl), the first one preferred. */
    public final List baseUrls;
    private final String cacheKey;

    public Representation(List<BaseUrl> baseUrls, String cacheKey) {
        this.baseUrls = baseUrls;
        this.cacheKey = cacheKey;
    }

    /** The representation's own cache key, or null to key by URL. */
    public String getCacheKey() {
        return cacheKey;
    }
}
