package decoder;

import java.security.MessageDigest;

/**
 * An interface for updating keys in disk cache keys.
 */
public interface DiskKeyUpdater {
  /**
   * Options passes the cached bytes of the option's key and its stored value.
   */
  void updateDiskCacheKey(byte[] keyBytes, Object value, MessageDigest messageDigest);
}
