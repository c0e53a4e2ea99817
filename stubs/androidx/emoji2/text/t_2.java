// Stand-in for emoji2's FontRequestEmojiCompatConfig loader: built from the context and font request to load the emoji font with (nothing here reads them).
package androidx.emoji2.text;

import android.content.Context;

import j.FontRequest;

public final class t_2 {
    public t_2(Context context, FontRequest request) {
    }
}
