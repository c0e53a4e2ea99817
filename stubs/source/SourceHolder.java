// Stand-in for the media engine library: source content that holds the playlist cache manager.
package source;

public class SourceHolder {
    public final Object manager;

    public SourceHolder(Object manager) {
        this.manager = manager;
    }
}
