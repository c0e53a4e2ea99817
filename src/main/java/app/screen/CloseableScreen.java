package app.screen;

/**
 * A screen part that b_2's default case hides by its delegate view.
 */
public interface CloseableScreen {
}
