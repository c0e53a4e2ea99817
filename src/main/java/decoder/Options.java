/*
 * Maps options to chosen values and feeds each pair into a message digest through that option's
 * own updater. Equality and hash come from the map alone.
 */
package decoder;

import maps.ValueMap;

import java.security.MessageDigest;

public final class Options implements DigestKey {
  public final ValueMap values = new ValueMap();

  @Override
  public final void updateDiskCacheKey(MessageDigest messageDigest) {
    // Walks the map by index, so the digest follows the map's stored order of options.
    for (int i = 0; i < values.size; i++) {
      Option option = (Option) values.keyAt(i);
      Object value = values.valueAt(i);
      DiskKeyUpdater updater = option.updater;
      // The key bytes are computed once and cached on the option.
      if (option.cachedKeyBytes == null) {
        option.cachedKeyBytes = option.key.getBytes(DigestKey.CHARSET);
      }
      updater.updateDiskCacheKey(option.cachedKeyBytes, value, messageDigest);
    }
  }

  public final Object getValue(Option option) {
    // A stored value wins even when it is null; only an absent option falls back to its default.
    return values.containsKey(option) ? values.getOrDefault(option, null) : option.defaultValue;
  }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return values.hashCode();
  }

  @Override
  public final String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
