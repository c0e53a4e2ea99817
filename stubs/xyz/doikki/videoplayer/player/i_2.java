// Stand-in for the video player library's global player config (VideoViewConfig): plain fields as App sets them.
package xyz.doikki.videoplayer.player;

import render.RenderView;

public final class i_2 {
    public boolean a;
    public boolean b;
    public boolean c;
    public boolean d;
    /** Player engine factory. */
    public AndroidMediaPlayerFactory e;
    public int f;
    /** Render view factory. */
    public RenderView g;
    /** Screen scale mode. */
    public int h;
    /** Tunnelled playback. */
    public boolean i;
    public boolean j;
}
