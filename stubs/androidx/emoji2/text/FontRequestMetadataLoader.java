// Stand-in for emoji2's FontRequestEmojiCompatConfig loader (FontRequestMetadataLoader): built from the context and font request to load the emoji font with (nothing here reads them).
package androidx.emoji2.text;

import android.content.Context;

import j.FontRequest;

public final class FontRequestMetadataLoader {
    public FontRequestMetadataLoader(Context context, FontRequest request) {
    }
}
