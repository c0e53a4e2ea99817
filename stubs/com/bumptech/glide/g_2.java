// Stand-in for the image loader's GlideContext: the context handed to transformations.
package com.bumptech.glide;

import android.content.Context;

public final class g_2 {
    public g_2(Context context) {
    }
}
