package decoder;

import com.bumptech.glide.GlideContext;

import resource.LoadedResource;

/**
 * Transforms a loaded resource for the given output width and height.
 */
public interface Transformation extends DigestKey {
    /**
     * Extends DigestKey, so each transformation also feeds the disk cache key.
     */
    LoadedResource transform(GlideContext context, LoadedResource resource, int outWidth, int outHeight);
}
