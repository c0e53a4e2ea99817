package decoder;

import com.bumptech.glide.load.data.n_2;

import io.PooledBufferedInputStream;
import pool.BytePool;

import java.io.FileInputStream;
import java.io.IOException;

public final class FileDescriptorDecoder implements StreamDecoder {
    public final n_2 dataFetcher;
    public final BytePool options;

    public FileDescriptorDecoder(n_2 dataFetcher, BytePool options) {
        this.dataFetcher = dataFetcher;
        this.options = options;
    }

    @Override
    public final int decode(HeaderParser parser) throws IOException {
        int orientation;
        PooledBufferedInputStream bis = null;
        try {
            // The stream reads the fetcher's file descriptor.
            FileInputStream fis = new FileInputStream(dataFetcher.a().getFileDescriptor());

            bis = new PooledBufferedInputStream(fis, options);
            orientation =
                    parser.parse(
                            bis,
                            options);
        } finally {
            // bis stays null when opening fails, so only a created stream is released; release
            // runs even when parse throws.
            if (bis != null) {
                bis.release();
            }

            dataFetcher.a();
        }
        return orientation;
    }
}
