// Stand-in for the image loader's ImageHeaderParser: reads a value (e.g. orientation) from an image stream.
package decoder;

import java.io.IOException;
import java.io.InputStream;

import pool.BytePool;

public interface HeaderParser {
    int parse(InputStream stream, BytePool pool) throws IOException;
}
