// Stand-in for emoji2's FontRequestEmojiCompatConfig (an EmojiCompat.Config): built from its metadata loader (nothing here reads it).
package androidx.emoji2.text;

public final class FontRequestEmojiCompatConfig {
    public FontRequestEmojiCompatConfig(FontRequestMetadataLoader loader) {
    }
}
