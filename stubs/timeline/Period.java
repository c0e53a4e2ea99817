// Stand-in for the media engine library: one period of a timeline.
package timeline;

public class Period {
    public Object uid;
    public long positionInWindowUs;

    public Period(Object uid, long positionInWindowUs) {
        this.uid = uid;
        this.positionInWindowUs = positionInWindowUs;
    }
}
