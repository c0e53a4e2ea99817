// Stand-in for the media engine library: timeline as a list of periods.
package timeline;

import java.util.Objects;

public class Timeline {
    public final Period[] periods;

    public Timeline(Period... periods) {
        this.periods = periods;
    }

    public boolean isEmpty() {
        return periods.length == 0;
    }

    /** Copies the period with the given uid into out and returns out. */
    public Period getPeriod(Object uid, Period out) {
        for (Period period : periods) {
            if (Objects.equals(period.uid, uid)) {
                out.uid = period.uid;
                out.positionInWindowUs = period.positionInWindowUs;
                return out;
            }
        }
        throw new IndexOutOfBoundsException(String.valueOf(uid));
    }
}
