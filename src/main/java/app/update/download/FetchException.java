package app.update.download;

import java.io.IOException;

/** An I/O failure that carries a status code. */
public final class FetchException extends IOException {

  /**
   * Kept alongside the message and cause for callers to branch on.
   */
  public final int statusCode;

  public FetchException(int statusCode, String message, IOException cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }
}
