// Stand-in for the media engine library (segmented streaming): a base URL of a representation.
package d1;

public class BaseUrl {
    public final String url;

    public BaseUrl(String url) {
        this.url = url;
    }
}
