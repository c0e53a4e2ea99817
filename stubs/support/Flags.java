// Stand-in for the media engine library: process-wide flag value.
package support;

public final class Flags {
    public static int current;

    private Flags() {
    }
}
