// Stand-in for the image loader's BaseRequestOptions: how a loaded image is downsampled and transformed.
package request;

import bitmap.DownsampleModes;
import decoder.Transformation;

public class RequestOptionsBase {
    protected DownsampleModes downsample;
    protected Transformation transformation;

    public RequestOptionsBase scaleOnlyTransform(DownsampleModes mode, Transformation transformation, boolean required) {
        this.downsample = mode;
        this.transformation = transformation;
        return this;
    }
}
