// Stand-in for the video player library's VideoViewManager: holds the global player config.
package xyz.doikki.videoplayer.player;

public final class VideoViewManager {
    /** The config stored by {@link #setConfig(VideoViewConfig)}; null until set. */
    public static volatile VideoViewConfig config;

    /**
     * Each call overwrites, unlike the library.
     */
    public static void setConfig(VideoViewConfig cfg) {
        config = cfg;
    }
}
