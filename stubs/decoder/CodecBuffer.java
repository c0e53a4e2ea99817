// Stand-in for the media engine library: pending input-buffer queue call of an asynchronous codec.
package decoder;

import android.media.MediaCodec;

public class CodecBuffer {
    public int index;
    public int offset;
    public int size;
    public int flags;
    public long presentationTimeUs;
    public MediaCodec.CryptoInfo cryptoInfo;

    public void clear() {
        index = 0;
        offset = 0;
        size = 0;
        flags = 0;
        presentationTimeUs = 0L;
        cryptoInfo = null;
    }
}
