// Stand-in for the media engine library: source of samples a renderer reads from.
package player;

import common.FormatHolder;
import media.DecoderInputBuffer;

public interface SampleStream {
    /** Fills the buffer and returns -4, fills the holder's format and returns -5, or returns -3 when nothing is ready. */
    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags);
}
