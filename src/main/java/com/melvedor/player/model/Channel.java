/*
 * Holds one playlist entry's display data, EPG identifiers, stream headers and catch-up settings.
 * Its growable list of stream URLs starts with the constructor's URL. url() plays the first of
 * them, and hasCatchup() tests for a non-empty catch-up template.
 */
package com.melvedor.player.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One playlist channel. With same-name merging on, entries with the same name become one Channel
 * whose urls hold every entry's stream URL in playlist order.
 */
public final class Channel {
    public final String name;
    /** Logo URL; null or empty means none. */
    public final String logo;
    /** The playlist group ("group-title"), "" when the entry has none. */
    public final String group;
    public final String tvgId;
    public final String tvgName;
    /** Request headers for the stream, never null. */
    public final Map<String, String> headers;
    /** Catch-up template ("catchup-source"); set whenever hasCatchup() is true. */
    public final String catchupSource;
    /** Catch-up mode ("catchup"): "append", "shift" or other. */
    public final String catchupType;
    /** "regex,replacement" for the live URL in append/shift mode ("catchup-replace"). */
    public final String catchupReplace;
    /**
     * Mutable so merged entries can append their URLs; the constructor always puts one entry in,
     * even a null URL.
     */
    public final List<String> urls = new ArrayList<>();

    public Channel(String name, String url, String logo, String group, String tvgId, String tvgName,
                   Map<String, String> headers, String catchupType, String catchupSource, String catchupReplace) {
        this.name = name;
        this.logo = logo;
        this.group = group;
        this.tvgId = tvgId;
        this.tvgName = tvgName;
        this.headers = headers;
        this.catchupType = catchupType;
        this.catchupSource = catchupSource;
        this.catchupReplace = catchupReplace;
        urls.add(url);
    }

    /** The stream URL played: the first entry's, or null when there is none. */
    public String url() {
        // Returns the first element, which is the constructor's URL and may be null.
        return urls.get(0);
    }

    public boolean hasUrl(String url) {
        return urls.contains(url);
    }

    public boolean hasCatchup() {
        // A null template and an empty one both mean no catch-up.
        return catchupSource != null && !catchupSource.isEmpty();
    }
}
