/*
 * Shared tables: five rising millisecond delays and three seek speeds.
 */
package app.ui;

public abstract class TimingConstants {
     public static final long[] DELAYS_MS = {
      1_000L, 2_000L, 4_000L, 8_000L, 15_000L
    };
    public static final int[] SEEK_SPEEDS = {2, 3, 4};
}
