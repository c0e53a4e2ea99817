/*
 * Reads lines from a file stream through an 8192-byte buffer, finding line ends by scanning raw
 * bytes for '\n' and decoding each line with the given charset. Bytes from pos to end have been
 * read but not yet returned, and a line that crosses a refill is gathered in a LineBuffer.
 * readLine and close both lock on the stream, and a null buffer marks the reader closed.
 */
package app.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class LineReader implements Closeable {
    public byte[] buffer;
    public final Charset charset;
    public final InputStream in;
    public int pos;
    public int end;

    public LineReader(FileInputStream in, Charset charset) {
        if (charset == null) {
            throw new NullPointerException();
        } else if (!charset.equals(Charsets.LINE_ENCODING)) {
            throw new IllegalArgumentException("Unsupported encoding");
        } else {
            this.in = in;
            this.charset = charset;
            this.buffer = new byte[8192];
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this.in) {
            // The null check makes a second close do nothing.
            if (this.buffer != null) {
                this.buffer = null;
                this.in.close();
            }
        }
    }

    public String readLine() throws IOException {
        synchronized (this.in) {
            if (this.buffer == null) {
                throw new IOException("LineReader is closed");
            }
            int i;
            int i2;
            if (this.pos >= this.end) {
                int read = this.in.read(this.buffer, 0, this.buffer.length);
                if (read == -1) {
                    throw new EOFException();
                }
                this.pos = 0;
                this.end = read;
            }
            i = this.pos;
            while (i != this.end) {
                if (this.buffer[i] == (byte) 10) {
                    String str;
                    // Drop a trailing '\r' before the '\n'
                    i2 = (i == this.pos || this.buffer[i - 1] != (byte) 13) ? i : i - 1;
                    // Example: bytes "ab\r\n" at pos 0 find '\n' at 3; byte 2 is '\r', so i2 is 2,
                    // the line is "ab", and pos moves to 4.
                    str = new String(this.buffer, this.pos, i2 - this.pos, this.charset.name());
                    this.pos = i + 1;
                    return str;
                }
                i++;
            }
            // The line spans several reads: collect it in a growing buffer
            LineBuffer out = new LineBuffer(this, (this.end - this.pos) + 80);
            while (true) {
                out.write(this.buffer, this.pos, this.end - this.pos);
                // The window is marked empty before reading, so if the read throws, the next call
                // refills instead of returning bytes already copied into out.
                this.end = -1;
                i = this.in.read(this.buffer, 0, this.buffer.length);
                // Input that ends with no final '\n' throws here, and the partial line gathered so
                // far is not returned.
                if (i == -1) {
                    throw new EOFException();
                }
                this.pos = 0;
                this.end = i;
                i2 = 0;
                while (i2 != this.end) {
                    if (this.buffer[i2] == (byte) 10) {
                        if (i2 != this.pos) {
                            out.write(this.buffer, this.pos, i2 - this.pos);
                        }
                        this.pos = i2 + 1;
                        return out.toString();
                    }
                    i2++;
                }
            }
        }
    }
}
