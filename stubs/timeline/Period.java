// Stand-in for the media engine library: one period of a timeline.
package timeline;

public class Period {
    public Object uid;
    public long durationUs;

    public Period(Object uid, long durationUs) {
        this.uid = uid;
        this.durationUs = durationUs;
    }
}
