// Stand-in for the image loader's header-reader byte source (DefaultImageHeaderParser.Reader).
package io;

import java.io.IOException;

public interface ByteStream {
    long skip(long n) throws IOException;

    int readUnsignedShort() throws IOException;

    int readFully(byte[] buffer, int length) throws IOException;

    short readByte() throws IOException;
}
