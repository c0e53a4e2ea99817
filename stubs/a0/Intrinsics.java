// Stand-in for Kotlin's runtime helpers (kotlin.jvm.internal.Intrinsics) used by the bundled AndroidX code: a null check and string concatenation.
package a0;

import java.util.Objects;

public final class Intrinsics {
    public static void checkNotNull(Object value) {
        Objects.requireNonNull(value);
    }

    public static String stringPlus(String first, String second) {
        return first + second;
    }
}
