/*
 * Immutable snapshot of the self-update flow; every transition builds a new instance rather than
 * changing one. The full constructor turns a null name into "" and a null changelog into an empty
 * list, so readers never see null there. The short constructor derives the version fields from the
 * manifest. withErrorCode and withStatus copy every field except status and reason.
 */
package com.melvedor.player.update;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of the self-update flow. status is 1-based: 1 idle, 2 checking, 3 up to
 * date, 4 available, 5 downloading, 6 ready to install, 7 installing, 8 install permission needed,
 * 9 error. errorReason is 1 for none, else the reason shown (2 network ... 14 unknown).
 */
public final class UpdateState {

    public final int status;
    public final int errorReason;
    public final UpdateManifest manifest;
    public final int availableVersionCode;
    public final String availableVersionName;
    public final List<String> changelog;
    public final UpdateManifest.Variant variant;
    public final long downloadedBytes;
    public final long totalBytes;
    public final File file;
    public final long checkedAtMillis;

    public UpdateState(int status, int errorReason, UpdateManifest manifest, int availableVersionCode,
            String availableVersionName, List<String> changelog, UpdateManifest.Variant variant,
            long downloadedBytes, long totalBytes, File file, long checkedAtMillis) {
        this.status = status;
        this.errorReason = errorReason;
        this.manifest = manifest;
        this.availableVersionCode = availableVersionCode;
        // Normalised so callers can display the name without a null check.
        this.availableVersionName = availableVersionName != null ? availableVersionName : "";
        // An empty list stands in for null so the changelog can always be iterated.
        this.changelog = changelog != null ? changelog : Collections.<String>emptyList();
        this.variant = variant;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.file = file;
        this.checkedAtMillis = checkedAtMillis;
    }

    /** Version, name and changelog come from the manifest (none when it is null). */
    public UpdateState(int status, int errorReason, UpdateManifest manifest, UpdateManifest.Variant variant,
            long downloadedBytes, long totalBytes, File file, long checkedAtMillis) {
        // Without a manifest this gives version 0 and name "", and the null changelog becomes an
        // empty list in the full constructor.
        this(status, errorReason, manifest,
                manifest != null ? manifest.versionCode : 0,
                manifest != null ? manifest.versionName : "",
                manifest != null ? manifest.changelog : null,
                variant, downloadedBytes, totalBytes, file, checkedAtMillis);
    }

    /** The install verdict: back to "ready" (status 6) with the given reason, keeping the rest. */
    public UpdateState withErrorCode(int reason) {
        // Status is always set to 6 here, whatever the current status, and only the reason comes
        // from the caller.
        return new UpdateState(6, reason, manifest, availableVersionCode, availableVersionName, changelog,
                variant, downloadedBytes, totalBytes, file, checkedAtMillis);
    }

    /** The same update with another status and reason. */
    UpdateState withStatus(int newStatus, int reason) {
        // Package-private, so only code in the update package can move the flow to an arbitrary
        // status.
        return new UpdateState(newStatus, reason, manifest, availableVersionCode, availableVersionName, changelog,
                variant, downloadedBytes, totalBytes, file, checkedAtMillis);
    }
}
