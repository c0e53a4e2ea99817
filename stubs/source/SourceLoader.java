// Stand-in for the media engine library: loader of a source's playlists.
package source;

import app.dispatch.Container;

public class SourceLoader {
    public final Container container;

    public SourceLoader(Container container) {
        this.container = container;
    }
}
