// Stand-in for the video player library's VideoViewManager: holds the global player config.
package xyz.doikki.videoplayer.player;

public final class j_2 {
    /** The config stored by {@link #h(VideoViewConfig)}; null until set. */
    public static volatile VideoViewConfig config;

    public static void h(VideoViewConfig cfg) {
        config = cfg;
    }
}
