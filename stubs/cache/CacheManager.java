// Stand-in for the media engine library: playlist entries by URI.
package cache;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CacheManager {
    public final Map<Uri, CacheEntry> entries = new HashMap<>();
}
