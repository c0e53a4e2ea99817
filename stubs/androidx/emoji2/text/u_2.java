// Stand-in for emoji2's EmojiCompat.Config: built from the metadata loader (nothing here reads it).
package androidx.emoji2.text;

public final class u_2 {
    public u_2(FontRequestMetadataLoader loader) {
    }
}
