// Stand-in for the media engine library: holder a sample stream fills with the format it reads.
package common;

import model.Format;

public final class FormatHolder {
    public Format format;

    /**
     * The format is the only thing cleared here, because this stub has no DRM session field;
     * media3's clear also drops the DRM session.
     */
    public void clear() {
        format = null;
    }
}
