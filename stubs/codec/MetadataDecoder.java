// Stand-in for the media engine library: decoder of one metadata sample.
package codec;

import media.DecoderInputBuffer;
import model.TimeShiftTrack;

public interface MetadataDecoder {
    /** Decodes the buffer's data (position to limit); null when it holds no metadata. */
    TimeShiftTrack decode(DecoderInputBuffer buffer);
}
