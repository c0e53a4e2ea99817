package app.screen;

/**
 * A screen part that TargetRunnable's default case hides by its delegate view.
 */
public interface CloseableScreen {
}
