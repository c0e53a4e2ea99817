// Stand-in for the HTTP client library: hands on to okhttp3
package httputil;

import java.util.concurrent.TimeUnit;

public final class Durations {
  private Durations() {}

  public static int toMillis(long duration, TimeUnit unit) {
    long millis = unit.toMillis(duration);
    if (duration < 0 || millis > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("timeout out of range: " + duration + " " + unit);
    }
    return (int) millis;
  }
}
