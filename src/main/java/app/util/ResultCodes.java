/*
 * Turns numeric codes into log text: verdicts through a local name table, fetch errors through
 * results.ResultCodes.
 */
package app.util;

/** Log descriptions of the APK verdicts (com.bumptech.glide.AppHelpers.verifyUpdateApk) and of download failures. */
public final class ResultCodes {

    private static final String[] VERDICTS = {"ACCEPTED", "UNREADABLE_ARCHIVE", "ARCHIVE_UNSIGNED",
        "INSTALLED_SIGNERS_UNREADABLE", "SIGNER_MISMATCH", "WRONG_PACKAGE", "WRONG_VERSION"};

    private ResultCodes() {
    }

    public static String describeVerdict(int verdict) {
        // Verdicts 1 to 7 index the table one position lower, so 5 gives SIGNER_MISMATCH; 0 gives
        // UNKNOWN(0) and 8 gives UNKNOWN(8).
        return verdict >= 1 && verdict <= VERDICTS.length ? VERDICTS[verdict - 1] : "UNKNOWN(" + verdict + ")";
    }

    public static String describeFetchError(int reason) {
        return results.ResultCodes.statusLabel(reason);
    }
}
