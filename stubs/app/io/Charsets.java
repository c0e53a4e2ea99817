// Stand-in for the image loader's disk-cache charset constants: the journal's line encoding.
package app.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {
    public static final Charset LINE_ENCODING = StandardCharsets.US_ASCII;
}
