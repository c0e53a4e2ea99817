// Stand-in for the media engine library: builder of media metadata.
package model;

public final class MetadataBuilder {
    public CharSequence title;

    public MetadataBuilder() {
    }

    MetadataBuilder(MediaMetadata from) {
        title = from.title;
    }

    public MetadataBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }
}
