// Stand-in for the media engine library (segmented streaming): a byte range of a resource named relative to a base URL.
package d1;

import android.net.Uri;

public class j_2 {
    /** Start of the range in bytes. */
    public final long a;
    /** Length of the range in bytes, -1 for unbounded. */
    public final long b;
    /** The resource, relative to a base URL. */
    public final String c;

    public j_2(String reference, long start, long length) {
        this.c = reference;
        this.a = start;
        this.b = length;
    }

    /** The resource resolved against the given base URL. */
    public Uri b(String baseUrl) {
        return com.bumptech.glide.e_2.Z(baseUrl, c);
    }
}
