/*
 * Reads single bytes, big-endian unsigned shorts and byte runs from a wrapped InputStream. Where a
 * value cannot be completed because the stream ended early, it throws EndOfStreamException.
 */
package decoder;

import io.ByteStream;
import io.EndOfStreamException;

import java.io.IOException;
import java.io.InputStream;

public final class StreamReader implements ByteStream {
    public final InputStream inputStream;

    public StreamReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public final long skip(long n) throws IOException {
        if (n < 0L) {
            return 0L;
        }

        long remaining = n;
        while (remaining > 0L) {
            long skipped = inputStream.skip(remaining);
            if (skipped > 0L) {
                remaining -= skipped;
                continue;
            }

            if (inputStream.read() == -1) {
                break;
            }
            remaining--;
        }
        return n - remaining;
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        int firstByte = readByte();
        int secondByte = readByte();
        // The first byte is the high one: bytes 0x01 then 0x02 give 258.
        return (firstByte << 8) | secondByte;
    }

    @Override
    public final int readFully(byte[] buffer, int length) throws IOException {
        int totalRead = 0;
        int n = 0;
        while (totalRead < length) {
            n = inputStream.read(buffer, totalRead, length - totalRead);
            if (n == -1) {
                break;
            }
            totalRead += n;
        }
        // A short read returns its count. Only a read that got nothing throws, and a zero length
        // returns 0 without reading.
        if (totalRead == 0 && n == -1) {
            throw new EndOfStreamException();
        }

        return totalRead;
    }

    @Override
    public final short readByte() throws IOException {
        int b = inputStream.read();
        if (b == -1) {
            throw new EndOfStreamException();
        }
        return (short) b;
    }
}
