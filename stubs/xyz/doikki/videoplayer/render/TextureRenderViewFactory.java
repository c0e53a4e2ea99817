// Stand-in for the video player library's TextureRenderViewFactory: picks a TextureView render view.
package xyz.doikki.videoplayer.render;

import render.RenderView;

/**
 * Implements RenderView; library's extends RenderViewFactory.
 */
public final class TextureRenderViewFactory implements RenderView {
    public static RenderView create() {
        return new TextureRenderViewFactory();
    }
}
