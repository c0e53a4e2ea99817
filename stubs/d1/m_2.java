// Stand-in for the media engine library (segmented streaming): a representation with its base URLs and cache key.
package d1;

import java.util.List;

public class m_2 {
    /** Base URLs (d1.BaseUrl), the first one preferred. */
    public final List b;
    private final String cacheKey;

    public m_2(List<BaseUrl> baseUrls, String cacheKey) {
        this.b = baseUrls;
        this.cacheKey = cacheKey;
    }

    /** The representation's own cache key, or null to key by URL. */
    public String a() {
        return cacheKey;
    }
}
