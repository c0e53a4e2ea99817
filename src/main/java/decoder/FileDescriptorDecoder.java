/*
 * Runs a header parser over the file descriptor held by a rewinder, buffering reads through arrays
 * from a byte pool, and returns the parser's int result. The finally block releases the buffered
 * stream and calls rewindAndGet once more, whether parsing returns or throws.
 */
package decoder;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import io.PooledBufferedInputStream;
import pool.BytePool;

import java.io.FileInputStream;
import java.io.IOException;

public final class FileDescriptorDecoder implements StreamDecoder {
    public final ParcelFileDescriptorRewinder rewinder;
    public final BytePool byteArrayPool;

    public FileDescriptorDecoder(ParcelFileDescriptorRewinder rewinder, BytePool byteArrayPool) {
        this.rewinder = rewinder;
        this.byteArrayPool = byteArrayPool;
    }

    @Override
    public final int decode(HeaderParser parser) throws IOException {
        int orientation;
        PooledBufferedInputStream bis = null;
        try {
            // The stream reads the rewinder's file descriptor.
            FileInputStream fis = new FileInputStream(rewinder.rewindAndGet().getFileDescriptor());

            bis = new PooledBufferedInputStream(fis, byteArrayPool);
            orientation =
                    parser.parse(
                            bis,
                            byteArrayPool);
        } finally {
            if (bis != null) {
                bis.release();
            }

            // Called even after a failure, so the rewinder is asked to rewind before any later
            // reader uses it.
            rewinder.rewindAndGet();
        }
        return orientation;
    }
}
