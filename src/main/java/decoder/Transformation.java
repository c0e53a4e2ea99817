package decoder;

import com.bumptech.glide.g_2;

import resource.LoadedResource;

/**
 * Transforms a loaded resource for the given output width and height.
 */
public interface Transformation extends DigestKey {
    /**
     * Extends DigestKey, so each transformation also feeds the disk cache key.
     */
    LoadedResource transform(g_2 context, LoadedResource resource, int outWidth, int outHeight);
}
