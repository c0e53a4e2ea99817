// Stand-in for the media engine library: analytics event carrying a name.
package analytics;

import util.ListenerSet;

public class TagEvent implements ListenerSet.Event {
    public final AnalyticsEvent event;
    public final String tag;
    public final int kind;

    public TagEvent(AnalyticsEvent event, String tag, int kind) {
        this.event = event;
        this.tag = tag;
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).onTag(event, tag, kind);
    }
}
