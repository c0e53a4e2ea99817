// Stand-in for the media engine library: small static helpers (support codes, string joins, checks).
package result;

import java.util.Objects;

public final class ResultCodes {
    private ResultCodes() {
    }

    /** Packs a renderer's support answer: format support in the low bits, the other parts OR-ed in. */
    public static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport, int hardwareSupport) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareSupport;
    }

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static void check(Object value) {
        Objects.requireNonNull(value);
    }
}
