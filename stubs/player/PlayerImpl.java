// Stand-in for the media engine library: player implementation with its metadata state.
package player;

import model.MediaMetadata;

public class PlayerImpl extends Player {
    public MediaMetadata streamMetadata = MediaMetadata.EMPTY;
    public MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

    /** The media metadata as the listeners see it: here the metadata read from the stream. */
    public MediaMetadata buildMediaMetadata() {
        return streamMetadata;
    }
}
