// Stand-in for the media engine library: one playlist, refreshed and loaded by URI.
package cache;

import android.net.Uri;

public class CacheEntry {
    public final Uri uri;
    /** True while a deferred load is waiting to run. */
    public boolean pending;
    /** The URI most recently loaded, null before the first load. */
    public Uri loadedUri;

    public CacheEntry(Uri uri) {
        this.uri = uri;
    }

    /** Loads the playlist again from its own URI. */
    public void refresh(boolean allowDeferred) {
        load(uri);
    }

    public void load(Uri uri) {
        loadedUri = uri;
    }
}
