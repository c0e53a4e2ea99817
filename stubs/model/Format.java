// Stand-in for the media engine library: media format description (the fields the renderers read).
package model;

public class Format {
    public String sampleMimeType;
    public int cryptoType;
    public long subsampleOffsetUs = Long.MAX_VALUE;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
