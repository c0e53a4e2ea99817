package androidx.fragment.app;

/** Turns the 1-based state and verdict codes the app stores into 0-based switch indexes. */
public final class w_2 {
    private w_2() {
    }

    public static int a(int code) {
        if (code == 0) {
            throw null;
        }
        return code - 1;
    }
}
