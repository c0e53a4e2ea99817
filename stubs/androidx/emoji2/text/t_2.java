// Stand-in for emoji2's FontRequestEmojiCompatConfig loader: the context and font request to load the emoji font with.
package androidx.emoji2.text;

import android.content.Context;

import j.v_2;

public final class t_2 {
    public final Context context;
    public final v_2 request;

    public t_2(Context context, v_2 request) {
        this.context = context;
        this.request = request;
    }
}
