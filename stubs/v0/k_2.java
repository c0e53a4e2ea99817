// Stand-in for the media engine library: builder of a data spec.
package v0;

import android.net.Uri;

public final class k_2 {
    public Uri a;
    public long f;
    public long g = -1;
    private String key;
    private int flags;

    public void d(String key) {
        this.key = key;
    }

    public void b(int flags) {
        this.flags = flags;
    }

    /** Request headers: the spec carries none. */
    public void c() {
    }

    public DataSpec a() {
        if (a == null) {
            throw new IllegalStateException("The uri must be set.");
        }
        return new DataSpec(a, f, g, key, flags);
    }
}
