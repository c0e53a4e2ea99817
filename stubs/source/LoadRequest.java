// Stand-in for the media engine library: request to load the playlist at a URI.
package source;

import android.net.Uri;

public class LoadRequest {
    public final Uri uri;

    public LoadRequest(Uri uri) {
        this.uri = uri;
    }
}
