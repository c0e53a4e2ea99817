// Stand-in for the video player library's render-view factory type (RenderViewFactory): a marker for the chosen kind.
package render;

public interface RenderView {
}
