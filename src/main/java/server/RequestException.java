/*
 * Pairs a request-parsing failure with the HTTP status to answer. As an IOException, it travels
 * through the same throws clauses as socket errors.
 */
package server;

import java.io.IOException;

/**
 * A request the config web server refuses before routing; statusCode is the HTTP status to answer.
 */
public final class RequestException extends IOException {
    public final int statusCode;

    public RequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
