// Stand-in for the image loader's Resource: a decoded bitmap.
package resource;

import android.graphics.Bitmap;

public interface LoadedResource {
    Bitmap get();
}
