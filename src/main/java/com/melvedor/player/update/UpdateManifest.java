/*
 * Parses a release manifest JSON into an immutable value and picks the APK variant that fits the
 * running device. parse insists on versionCode, the variants array and each variant's url and
 * sha256, fills defaults for the rest, and wraps both lists unmodifiable. pickVariant then matches
 * against the device's ABIs in their preference order before falling back to a universal build.
 */
package com.melvedor.player.update;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The release's update.json: {"versionCode":N,"versionName":"x","changelog":["..."],
 * "variants":[{"abi":"arm64-v8a","minSdk":21,"url":"https://...","size":N,"sha256":"hex"}]}.
 */
public final class UpdateManifest {

    public final int versionCode;
    public final String versionName;
    public final List<String> changelog;
    public final List<Variant> variants;

    public UpdateManifest(int versionCode, String versionName, List<String> changelog, List<Variant> variants) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.changelog = changelog;
        this.variants = variants;
    }

    /** One downloadable APK. */
    public static final class Variant {
        public final String abi;
        public final int minSdk;
        public final String url;
        public final long size;
        public final String sha256;

        public Variant(String abi, int minSdk, String url, long size, String sha256) {
            this.abi = abi;
            this.minSdk = minSdk;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /** Throws JSONException when a required field is missing or of the wrong type. */
    public static UpdateManifest parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        int versionCode = root.getInt("versionCode");
        // A missing versionName falls back to the code as text, e.g. versionCode 42 gives "42".
        String versionName = root.optString("versionName", String.valueOf(versionCode));
        List<String> changelog = new ArrayList<>();
        JSONArray lines = root.optJSONArray("changelog");
        // The changelog is optional: with no array the loop never runs and the list stays empty.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            changelog.add(lines.getString(i));
        }
        List<Variant> variants = new ArrayList<>();
        JSONArray array = root.getJSONArray("variants");
        for (int i = 0; i < array.length(); i++) {
            JSONObject v = array.getJSONObject(i);
            // A variant without abi counts as "universal", so only the fallback loop of
            // pickVariant can return it; minSdk 0 fits every device and size is 0 when absent,
            // while a missing url or sha256 throws.
            variants.add(new Variant(v.optString("abi", "universal"), v.optInt("minSdk", 0),
                    v.getString("url"), v.optLong("size", 0L), v.getString("sha256")));
        }
        return new UpdateManifest(versionCode, versionName, Collections.unmodifiableList(changelog),
                Collections.unmodifiableList(variants));
    }

    /** The first variant for this device's preferred ABI and SDK, then a "universal" one; null if none fits. */
    public Variant pickVariant() {
        // The device's ABI order wins over the manifest's order: for ABIs [arm64-v8a, armeabi-v7a]
        // and variants [armeabi-v7a, arm64-v8a], arm64-v8a is returned.
        for (String abi : Build.SUPPORTED_ABIS) {
            for (Variant v : variants) {
                if (abi.equals(v.abi) && v.minSdk <= Build.VERSION.SDK_INT) {
                    return v;
                }
            }
        }
        // Universal builds are considered only after no ABI-specific variant fitted the SDK.
        for (Variant v : variants) {
            if ("universal".equals(v.abi) && v.minSdk <= Build.VERSION.SDK_INT) {
                return v;
            }
        }
        return null;
    }
}
