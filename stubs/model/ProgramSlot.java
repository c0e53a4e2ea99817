// Stand-in for the media engine library: one timed-metadata entry.
package model;

public interface ProgramSlot {
    /** The format of metadata wrapped inside this entry, or null when nothing is wrapped. */
    default Format getWrappedMetadataFormat() {
        return null;
    }

    default byte[] getWrappedMetadataBytes() {
        return null;
    }

    /** Copies what this entry knows into the media metadata being built. */
    default void populateMediaMetadata(MetadataBuilder builder) {
    }
}
