// Stand-in for the media engine library: reference count that releases its resource at zero.
package refs;

public class RefCounter {
    /** Frees the counted resource. */
    public interface Releaser {
        void release();
    }

    public final Releaser releaser;
    public int count;

    public RefCounter(int count, Releaser releaser) {
        this.count = count;
        this.releaser = releaser;
    }
}
