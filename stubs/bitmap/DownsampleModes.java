// Stand-in for the image loader's DownsampleStrategy: the power-of-two sample size to decode an image for a target box.
package bitmap;

public abstract class DownsampleModes {
    /** Fit inside the box: the largest power of two that keeps the image at least as big as the box allows. */
    public static final DownsampleModes INSIDE = new DownsampleModes() {
        @Override
        public int sampleSize(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            if (requestedWidth <= 0 || requestedHeight <= 0) {
                return 1;
            }
            float factor = Math.max((float) sourceWidth / requestedWidth, (float) sourceHeight / requestedHeight);
            int sample = 1;
            while (sample * 2 <= factor) {
                sample *= 2;
            }
            return sample;
        }
    };

    public abstract int sampleSize(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight);
}
