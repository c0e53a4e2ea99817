// Stand-in for the image loader's byte-array pool: hands out and takes back reusable buffers.
package pool;

import java.util.ArrayList;

public class BytePool {
    /**
     * Up to four buffers are kept whatever their size; Glide's LruArrayPool limits its pool by
     * total bytes.
     */
    private static final int MAX_KEPT = 4;
    private final ArrayList<byte[]> free = new ArrayList<>();

    /** A buffer of at least size bytes, reused when one is free. */
    public synchronized byte[] get(int size) {
        for (int i = 0; i < free.size(); i++) {
            if (free.get(i).length >= size) {
                return free.remove(i);
            }
        }
        return new byte[size];
    }

    public synchronized void put(byte[] buffer) {
        if (buffer != null && free.size() < MAX_KEPT) {
            free.add(buffer);
        }
    }
}
