// Stand-in for the media engine library: media metadata value, equal by content.
package model;

import java.util.Objects;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new MediaMetadata(new MetadataBuilder());

    public final CharSequence title;

    public MediaMetadata(MetadataBuilder builder) {
        title = builder.title;
    }

    public MetadataBuilder buildUpon() {
        return new MetadataBuilder(this);
    }

    @Override
    public boolean equals(Object o) {
        // Only the title is compared here; ExoPlayer's MediaMetadata compares all of its fields.
        return o instanceof MediaMetadata && Objects.equals(text(title), text(((MediaMetadata) o).title));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text(title));
    }

    private static String text(CharSequence s) {
        return s == null ? null : s.toString();
    }
}
