// Stand-in for the media engine library: timeline made of the playlist's child timelines.
package player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timeline.Period;
import timeline.Timeline;

public class ConcatTimeline extends Timeline {
    public final Timeline[] childTimelines;

    public ConcatTimeline(Timeline... childTimelines) {
        super(periodsOf(childTimelines));
        this.childTimelines = childTimelines;
    }

    private static Period[] periodsOf(Timeline[] children) {
        List<Period> all = new ArrayList<>();
        for (Timeline child : children) {
            all.addAll(Arrays.asList(child.periods));
        }
        return all.toArray(new Period[0]);
    }
}
