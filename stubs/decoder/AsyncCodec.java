// Stand-in for the media engine library: asynchronous MediaCodec wrapper whose calls run on a codec thread.
package decoder;

import android.media.MediaCodec;
import android.os.ConditionVariable;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncCodec {
    /** Opened by the codec thread when it reaches a signal message. */
    public static final class Signal {
        public final ConditionVariable condition = new ConditionVariable();

        public void signal() {
            condition.open();
        }
    }

    /** Queue calls ready for reuse, shared by every codec. */
    public static final ArrayDeque<CodecBuffer> bufferPool = new ArrayDeque<>();
    /** Serializes secure queueing across codecs. */
    public static final Object LOCK = new Object();

    public final MediaCodec mediaCodec;
    /** The first error from the codec thread, thrown later on the caller's thread. */
    public final AtomicReference<RuntimeException> pendingError = new AtomicReference<>();
    public final Signal callback = new Signal();

    public AsyncCodec(MediaCodec mediaCodec) {
        this.mediaCodec = mediaCodec;
    }

    public static void recycleBuffer(CodecBuffer buffer) {
        buffer.clear();
        synchronized (bufferPool) {
            bufferPool.add(buffer);
        }
    }
}
