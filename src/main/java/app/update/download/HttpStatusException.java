package app.update.download;

import java.io.IOException;

/** An HTTP status answer for a URL, carried as an IOException. */
public final class HttpStatusException extends IOException {

    /**
     * Kept so callers can branch on the code; the message reads like "HTTP 404 for <url>".
     */
    public final int statusCode;

    public HttpStatusException(String url, int statusCode) {
        super("HTTP " + statusCode + " for " + url);
        this.statusCode = statusCode;
    }
}
