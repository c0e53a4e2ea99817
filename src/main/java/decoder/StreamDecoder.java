/*
 * Declares one decode call that runs a header parser and returns an int.
 */
package decoder;

import java.io.IOException;

public interface StreamDecoder {
    int decode(HeaderParser parser) throws IOException;
}
