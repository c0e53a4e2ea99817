// Stand-in for the media engine library: analytics event carrying an error.
package analytics;

import util.ListenerSet;

public class ErrorEvent implements ListenerSet.Event {
    public final AnalyticsEvent event;
    public final Exception error;
    public final int kind;

    public ErrorEvent(AnalyticsEvent event, Exception error, int kind) {
        this.event = event;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).onError(event, error, kind);
    }
}
