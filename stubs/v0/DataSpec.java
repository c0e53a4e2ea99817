// Stand-in for the media engine library: data spec, the region of a resource to load, and its builder.
package v0;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    DataSpec(Uri uri, long position, long length, String key, int flags) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    /** Builder of a data spec. */
    public static final class Builder {
        public Uri uri;
        public long position;
        public long length = -1;
        private String key;
        private int flags;

        public void setKey(String key) {
            this.key = key;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        /** Request headers: the spec carries none. */
        public void setHttpRequestHeaders() {
        }

        public DataSpec build() {
            if (uri == null) {
                throw new IllegalStateException("The uri must be set.");
            }
            return new DataSpec(uri, position, length, key, flags);
        }
    }
}
