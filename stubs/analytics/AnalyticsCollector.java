// Stand-in for the media engine library: collects player events and sends them to analytics listeners.
package analytics;

import android.os.SystemClock;

import util.ListenerSet;

public class AnalyticsCollector {
    public final ListenerSet listeners = new ListenerSet();

    public AnalyticsEvent newEvent() {
        return new AnalyticsEvent(SystemClock.elapsedRealtime());
    }

    public void sendEvent(AnalyticsEvent event, int eventFlag, ListenerSet.Event listenerEvent) {
        listeners.queueEvent(eventFlag, listenerEvent);
        listeners.flushEvents();
    }
}
