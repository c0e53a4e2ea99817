// Stand-in for the video player library's VideoViewManager: holds the global player config.
package xyz.doikki.videoplayer.player;

public final class j_2 {
    /** The config stored by {@link #h(i_2)}; null until set. */
    public static volatile i_2 config;

    public static void h(i_2 cfg) {
        config = cfg;
    }
}
