// Stand-in for the media engine library: what a loaded source tells about its duration and seeking.
package media;

public interface MediaInfo {
    long getDurationUs();

    boolean isSeekable();
}
