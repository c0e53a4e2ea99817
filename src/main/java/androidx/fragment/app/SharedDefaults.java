/*
 * One concurrent map of MIME type to decoder serves both supportsFormat and createDecoder, so a
 * decoder must be put in it before either method sees that format. The disk-key side is separate
 * and keeps no state.
 */
package androidx.fragment.app;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import codec.MetadataDecoder;
import decoder.DiskKeyUpdater;
import metadata.Defaults;
import model.Format;

/**
 * Two shared defaults merged into one class: the metadata renderer's decoder table (formats it
 * supports, by sample MIME type, and the decoder for each) and the image loader's disk-key updater
 * for options that add nothing to the cache key.
 */
public class SharedDefaults implements Defaults, DiskKeyUpdater {
    /** Decoders by sample MIME type; filled by whoever supplies a metadata format. */
    public final Map<String, MetadataDecoder> decoders = new ConcurrentHashMap<>();

    /** Whether a decoder is known for the format's sample MIME type. */
    public final boolean supportsFormat(Format format) {
        // The null check comes first because ConcurrentHashMap rejects null keys with
        // NullPointerException.
        return format.sampleMimeType != null && decoders.containsKey(format.sampleMimeType);
    }

    /** The decoder for the format; a format that {@link #supportsFormat} rejects is an error. */
    public final MetadataDecoder createDecoder(Format format) {
        MetadataDecoder decoder = format.sampleMimeType == null ? null : decoders.get(format.sampleMimeType);
        // A missing decoder throws IllegalArgumentException naming the MIME type, which reads
        // "null" when the format has none.
        if (decoder == null) {
            throw new IllegalArgumentException("No metadata decoder for " + format.sampleMimeType);
        }
        return decoder;
    }

    /** Options with this updater leave the disk cache key as it is. */
    @Override
    public void updateDiskCacheKey(byte[] keyBytes, Object value, MessageDigest messageDigest) {
    }
}
