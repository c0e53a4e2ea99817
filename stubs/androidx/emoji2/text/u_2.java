// Stand-in for emoji2's EmojiCompat.Config: holds the metadata loader.
package androidx.emoji2.text;

public final class u_2 {
    public final t_2 loader;

    public u_2(t_2 loader) {
        this.loader = loader;
    }
}
