// Stand-in for Kotlin's runtime helpers used by the bundled AndroidX code: a null check and string concatenation.
package a0;

import java.util.Objects;

public final class h_2 {
    public static void r(Object value) {
        Objects.requireNonNull(value);
    }

    public static String l(String first, String second) {
        return first + second;
    }
}
