/*
 * Parses one HTTP request from a socket's raw stream: the request line, then header lines up to a
 * blank one, then exactly Content-Length body bytes. Header lines are read one byte at a time, so
 * no buffer swallows the start of the body. Only Host, Origin, Content-Type and Content-Length are
 * kept, and the other headers are only checked for a colon. Every malformed or oversized input
 * becomes a RequestException that carries the status to answer, and reads block until data arrives
 * or the socket timeout fires.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import server.RequestException;

/**
 * One HTTP/1.x request read from a config web server client: request line, headers and a
 * Content-Length body.
 */
public final class HttpRequest {
    /** Largest body accepted: an 8 MiB playlist plus room for the multipart framing. */
    public static final int MAX_BODY = 9 * 1024 * 1024;
    /**
     * Caps the summed length of all header lines and also bounds each single line in readLine.
     */
    public static final int MAX_HEADER_BYTES = 16 * 1024;

    public String method;
    /** The path without its query string. */
    public String path;
    /**
     * Starts empty, so a request whose reading fails part-way still has a non-null body.
     */
    public byte[] body = new byte[0];
    public String origin;
    public String host = "";
    /** Never null; empty when the request has no Content-Type. */
    public String contentType = "";

    /**
     * Invalid UTF-8 sequences become replacement characters rather than errors.
     */
    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public static HttpRequest read(Socket socket) throws IOException {
        InputStream input = socket.getInputStream();
        HttpRequest request = new HttpRequest();
        String requestLine = readLine(input);
        if (requestLine == null) {
            throw new RequestException(400, "empty request");
        }
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/") || !parts[1].startsWith("/")) {
            throw new RequestException(400, "bad request line: " + requestLine);
        }
        request.method = parts[0];
        int query = parts[1].indexOf('?');
        // The query string is dropped entirely, so /config/get?x=1 is routed as /config/get.
        request.path = query >= 0 ? parts[1].substring(0, query) : parts[1];
        long length = 0;
        String line;
        int headerBytes = 0;
        while ((line = readLine(input)) != null && !line.isEmpty()) {
            // Counted in chars, which equal bytes because lines are decoded as ISO-8859-1. Line
            // terminators are not counted.
            headerBytes += line.length();
            if (headerBytes > MAX_HEADER_BYTES) {
                throw new RequestException(431, "headers too large");
            }
            int colon = line.indexOf(':');
            // colon <= 0 rejects both lines without a colon and lines that start with one, since a
            // header name cannot be empty.
            if (colon <= 0) {
                throw new RequestException(400, "bad header: " + line);
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            // Names are already lowercased, so Host, HOST and host all match. A repeated header
            // keeps its last value.
            if (name.equals("host")) {
                request.host = value;
            } else if (name.equals("origin")) {
                request.origin = value;
            } else if (name.equals("content-type")) {
                request.contentType = value;
            } else if (name.equals("content-length")) {
                try {
                    length = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    throw new RequestException(400, "bad Content-Length: " + value);
                }
            }
        }
        // null here means the stream ended before the blank line that closes the headers.
        if (line == null) {
            throw new RequestException(400, "request ends inside the headers");
        }
        // Long.parseLong accepts a leading minus, so a negative length is refused separately. A
        // missing header leaves length at 0 and the body empty.
        if (length < 0) {
            throw new RequestException(400, "bad Content-Length: " + length);
        }
        // This check comes before the allocation, so the int cast below cannot overflow, since
        // MAX_BODY is 9,437,184.
        if (length > MAX_BODY) {
            throw new RequestException(413, "body of " + length + " bytes");
        }
        byte[] body = new byte[(int) length];
        int done = 0;
        while (done < body.length) {
            // read may return fewer bytes than asked for, so the loop keeps going until the
            // declared length is filled.
            int read = input.read(body, done, body.length - done);
            if (read < 0) {
                throw new RequestException(400, "body shorter than Content-Length");
            }
            done += read;
        }
        request.body = body;
        return request;
    }

    /** A CRLF- or LF-terminated ISO-8859-1 line, or null at the end of the stream before any byte. */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) != -1) {
            if (b == '\n') {
                break;
            }
            // The check runs before each write, so a line is refused once it holds more than
            // MAX_HEADER_BYTES bytes.
            if (line.size() > MAX_HEADER_BYTES) {
                throw new RequestException(431, "header line too long");
            }
            line.write(b);
        }
        // A stream that ends after some bytes but without a newline still returns those bytes as a
        // last line.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString("ISO-8859-1");
        // Only one trailing CR is stripped, which makes CRLF and bare LF endings equivalent.
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
