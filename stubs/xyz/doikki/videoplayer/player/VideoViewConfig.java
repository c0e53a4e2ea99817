// Stand-in for the video player library's global player config (VideoViewConfig): plain fields as App sets them.
package xyz.doikki.videoplayer.player;

import render.RenderView;

/**
 * Fields are mutable here; the library's are final, set by Builder.
 */
public final class VideoViewConfig {
    public boolean mPlayOnMobileNetwork;
    public boolean mEnableOrientation;
    public boolean mEnableAudioFocus;
    public boolean mIsEnableLog;
    /** Player engine factory. */
    public AndroidMediaPlayerFactory mPlayerFactory;
    public int mScreenScaleType;
    /** Render view factory. */
    public RenderView mRenderViewFactory;
    /** The app's video scale mode. */
    public int mVideoScaleMode;
    /** Tunnelled playback. */
    public boolean mTunneling;
    public boolean mAdaptCutout;
}
