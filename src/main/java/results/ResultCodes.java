/*
 * Turns a numeric update error reason into a short label and a user-facing message. Both are found
 * by indexing two parallel arrays at reason minus one.
 */
package results;

/** Labels and messages for the update error reasons (1 none, 2 network ... 14 unknown). */
public final class ResultCodes {

    /**
     * LABELS and MESSAGES must keep the same order and length, because both are indexed by the
     * same reason.
     */
    private static final String[] LABELS = {"NONE", "NETWORK", "NO_MANIFEST", "HTTP", "PARSE", "NO_BUILD",
        "CHECKSUM", "SIGNATURE", "CANCELLED", "STORAGE", "INSTALL_BLOCKED", "INSTALL_RESTRICTED",
        "INSTALL_FAILED", "UNKNOWN"};

    private static final String[] MESSAGES = {"", "Network error while checking for updates",
        "No update information was found", "The update server answered with an error",
        "The update information could not be read", "No build of the update fits this device",
        "The download is damaged (size or checksum mismatch)", "The update is not signed like this app",
        "The download was cancelled", "Not enough storage for the update", "The installation was blocked",
        "Installing apps is restricted on this device", "The installation failed", "Unknown update error"};

    private ResultCodes() {
    }

    /** a + b; a null part reads "null" rather than throwing. */
    public static String concat(String a, String b) {
        return a + b;
    }

    public static String statusLabel(int reason) {
        // Reason 1 gives NONE and reason 14 gives UNKNOWN. A reason of 0, a negative one or 15
        // gives a label such as UNKNOWN(15) that keeps the raw number.
        return reason >= 1 && reason <= LABELS.length ? LABELS[reason - 1] : "UNKNOWN(" + reason + ")";
    }

    public static String statusMessage(int reason) {
        // An out-of-range reason falls back to the last message, so a caller always gets a
        // readable sentence. Reason 1 yields the empty string.
        return reason >= 1 && reason <= MESSAGES.length ? MESSAGES[reason - 1] : MESSAGES[MESSAGES.length - 1];
    }
}
