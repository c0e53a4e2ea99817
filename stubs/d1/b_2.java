// Stand-in for the media engine library (segmented streaming): a base URL of a representation.
package d1;

public class b_2 {
    public final String a;

    public b_2(String url) {
        this.a = url;
    }
}
