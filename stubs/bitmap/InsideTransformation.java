// Stand-in for the image loader's CenterInside transformation: scales a bitmap down to fit the box, never up.
package bitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.GlideContext;

import decoder.Transformation;
import resource.LoadedResource;

import java.security.MessageDigest;

public final class InsideTransformation implements Transformation {
    private static final byte[] ID = "bitmap.InsideTransformation".getBytes(CHARSET);

    @Override
    public LoadedResource transform(GlideContext context, LoadedResource resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        // Non-positive sizes return the resource unchanged here, whereas Glide's CenterInside
        // throws IllegalArgumentException for them unless they are Target.SIZE_ORIGINAL.
        if (source == null || outWidth <= 0 || outHeight <= 0
                || (source.getWidth() <= outWidth && source.getHeight() <= outHeight)) {
            return resource;
        }
        float scale = Math.min((float) outWidth / source.getWidth(), (float) outHeight / source.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        return () -> scaled;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InsideTransformation;
    }

    @Override
    public int hashCode() {
        return InsideTransformation.class.hashCode();
    }
}
