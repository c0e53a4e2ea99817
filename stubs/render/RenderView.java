// Stand-in for the video player library's render-view factory type (xyz.doikki dkplayer RenderViewFactory): a marker for the chosen kind.
package render;

public interface RenderView {
    /** True for a TextureView-based render view, false for a SurfaceView-based one. */
    boolean isTexture();
}
