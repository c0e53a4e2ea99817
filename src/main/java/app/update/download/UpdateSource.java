/*
 * fetch declares IOException, which each caller must catch or pass on.
 */
package app.update.download;

import java.io.IOException;

/** Where the update manifest comes from: returns its JSON text. */
public interface UpdateSource {
    String fetch() throws IOException;
}
