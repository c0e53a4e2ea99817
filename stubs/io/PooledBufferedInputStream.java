// Stand-in for the image loader's RecyclableBufferedInputStream: a buffered stream whose buffer comes from, and goes back to, a BytePool.
package io;

import java.io.BufferedInputStream;
import java.io.InputStream;

import pool.BytePool;

public class PooledBufferedInputStream extends BufferedInputStream {
    private static final int BUFFER_SIZE = 64 * 1024;
    private final BytePool pool;

    public PooledBufferedInputStream(InputStream in, BytePool pool) {
        super(in, 1);
        this.pool = pool;
        this.buf = pool.get(BUFFER_SIZE);
    }

    /** Gives the buffer back to the pool; the stream is not read afterwards. */
    public synchronized void release() {
        if (buf != null) {
            pool.put(buf);
            buf = null;
        }
    }
}
