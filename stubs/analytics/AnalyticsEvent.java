// Stand-in for the media engine library: the time an analytics event happened.
package analytics;

public class AnalyticsEvent {
    /**
     * Keeps no time here, unlike the library's event time.
     */
    public AnalyticsEvent(long realtimeMs) {
    }
}
