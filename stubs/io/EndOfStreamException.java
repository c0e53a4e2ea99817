// Stand-in for the image loader's end-of-file exception of the header reader.
package io;

import java.io.IOException;

public class EndOfStreamException extends IOException {
    public EndOfStreamException() {
        super("Unexpectedly reached end of a file");
    }
}
