// Stand-in for the video player library's AndroidMediaPlayerFactory: names the engine; the stand-in VideoView needs no engine.
package xyz.doikki.videoplayer.player;

public final class AndroidMediaPlayerFactory {
    public static AndroidMediaPlayerFactory create() {
        return new AndroidMediaPlayerFactory();
    }
}
