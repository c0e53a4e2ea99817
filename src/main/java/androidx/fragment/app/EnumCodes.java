/*
 * Maps a stored code to a switch index by subtracting one, so 3 gives 2, while code 0 throws
 * NullPointerException.
 */
package androidx.fragment.app;

/** Turns the 1-based state and verdict codes the app stores into 0-based switch indexes. */
public final class EnumCodes {
    private EnumCodes() {
    }

    public static int ordinal(int code) {
        if (code == 0) {
            throw new NullPointerException();
        }
        return code - 1;
    }
}
