// Stand-in for the media engine library (segmented streaming): a byte range of a resource named relative to a base URL.
package d1;

import android.net.Uri;

public class RangedUri {
    /** Start of the range in bytes. */
    public final long start;
    /** Length of the range in bytes, -1 for unbounded. */
    public final long length;
    /** The resource, relative to a base URL. */
    public final String referenceUri;

    public RangedUri(String reference, long start, long length) {
        this.referenceUri = reference;
        this.start = start;
        this.length = length;
    }

    /** The resource resolved against the given base URL. */
    public Uri resolveUri(String baseUrl) {
        return com.bumptech.glide.CommonUtils.resolveToUri(baseUrl, referenceUri);
    }
}
