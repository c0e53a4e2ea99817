// Stand-in for the video player library's SurfaceRenderViewFactory: picks a SurfaceView render view.
package xyz.doikki.videoplayer.render;

import render.RenderView;

/**
 * Implements RenderView; library's extends RenderViewFactory.
 */
public final class SurfaceRenderViewFactory implements RenderView {
    public static RenderView create() {
        return new SurfaceRenderViewFactory();
    }
}
