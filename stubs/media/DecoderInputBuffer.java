// Stand-in for the media engine library: input buffer holding one sample's bytes, time and flags.
package media;

import java.nio.ByteBuffer;

/** Flag 4 marks the buffer that ends the stream. */
public class DecoderInputBuffer {
    public final int mode;
    public ByteBuffer data;
    public long timeUs;
    public long subsampleOffsetUs;
    public int flags;

    /** Mode 2 allocates direct buffers, any other mode heap buffers. */
    public DecoderInputBuffer(int mode) {
        this.mode = mode;
    }

    public void clear() {
        flags = 0;
        if (data != null) {
            data.clear();
        }
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    /** Makes room for length more bytes after the current position, keeping what was written. */
    public void reserve(int length) {
        if (data == null) {
            data = allocate(length);
            return;
        }
        int required = data.position() + length;
        if (data.capacity() >= required) {
            data.limit(data.capacity());
            return;
        }
        ByteBuffer grown = allocate(required);
        data.flip();
        grown.put(data);
        data = grown;
    }

    public void flip() {
        if (data != null) {
            data.flip();
        }
    }

    private ByteBuffer allocate(int size) {
        // Mode 0 still allocates here; in ExoPlayer, replacement mode 0 makes a missing or
        // too-small buffer throw instead of growing.
        return mode == 2 ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }
}
