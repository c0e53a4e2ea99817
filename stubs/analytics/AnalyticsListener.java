// Stand-in for the media engine library: receiver of analytics events.
package analytics;

public interface AnalyticsListener {
    /** A named component event, e.g. a decoder released; kind tells the track (0 audio, 1 video). */
    default void onTag(AnalyticsEvent event, String tag, int kind) {
    }

    default void onError(AnalyticsEvent event, Exception error, int kind) {
    }
}
