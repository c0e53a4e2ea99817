// Stand-in for the media engine library: metadata entries output by a source.
package timeline;

public class Metadata {
}
