/*
 * Names one decoding option by a non-empty string key, with a default value and a disk-key
 * updater. Two options are equal when their keys are equal, whatever their defaults or updaters.
 */
package decoder;

import android.text.TextUtils;

import androidx.fragment.app.SharedDefaults;

import result.ResultCodes;

public final class Option {
  public static final SharedDefaults DEFAULT_UPDATER = new SharedDefaults();

  public final Object defaultValue;
  public final DiskKeyUpdater updater;
  public final String key;
  /**
   * Options fills this lazily with the key's encoded bytes; volatile makes the stored array
   * visible to other threads.
   */
  public volatile byte[] cachedKeyBytes;

  public Option(String key, Object value, DiskKeyUpdater updater) {
    if (TextUtils.isEmpty(key)) {
      throw new IllegalArgumentException("Must not be null or empty");
    }
    this.key = key;
    defaultValue = value;
    this.updater = updater;
  }

  public static Option of(String key, Object value) {
    return new Option(key, value, DEFAULT_UPDATER);
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Option) {
      Option other = (Option) o;
      return key.equals(other.key);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return key.hashCode();
  }

  @Override
  public final String toString() {
    return ResultCodes.concat(new StringBuilder("Option{key='"), key, "'}");
  }
}
