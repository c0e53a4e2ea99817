// Stand-in for the image loader's GlideContext: the context handed to transformations.
package com.bumptech.glide;

import android.content.Context;

public final class GlideContext {
    /**
     * The context is ignored here; Glide's GlideContext is a ContextWrapper around it.
     */
    public GlideContext(Context context) {
    }
}
