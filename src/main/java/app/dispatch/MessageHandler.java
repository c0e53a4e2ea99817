/*
 * Handles messages in one of two modes fixed by the constructor used. A codec handler (kind 1)
 * runs on the given looper and drives the codec: queueing plain or secure input buffers,
 * signalling the callback and setting parameters, with any failure stored in the codec's pending
 * error rather than thrown. A dialog handler (kind 0) uses the current thread's looper and
 * dispatches button clicks and dismiss requests for a dialog it holds only weakly.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import decoder.AsyncCodec;
import decoder.CodecBuffer;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public final class MessageHandler extends Handler {
    public final int kind;
    public final Object target;

    /**
     * Messages are handled on the given looper's thread, so every codec call below runs there.
     */
    public MessageHandler(AsyncCodec codec, Looper looper) {
        super(looper);
        this.kind = 1;
        this.target = codec;
    }

    @Override
    public final void handleMessage(Message message) {
        if (kind != 0) {
            AsyncCodec codec = (AsyncCodec) target;
            codec.getClass();
            CodecBuffer buffer = null;
            // Buffers arriving in messages 1 and 2 stay in buffer, so they are recycled after the
            // switch whether queueing succeeded or failed; other messages leave it null.
            switch (message.what) {
                case 1: {
                    buffer = (CodecBuffer) message.obj;
                    int index = buffer.index;
                    int off = buffer.offset;
                    int size = buffer.size;
                    long pts = buffer.presentationTimeUs;
                    int flags = buffer.flags;
                    try {
                        codec.mediaCodec.queueInputBuffer(index, off, size, pts, flags);
                        break;
                    } catch (RuntimeException e) {
                        AtomicReference pending = codec.pendingError;
                        // Only the first error is kept: the loop ends once compareAndSet stores
                        // this one or another thread has already stored one. The same pattern
                        // follows below.
                        do {
                            if (pending.compareAndSet(null, e)) break;
                        } while (pending.get() == null);
                        break;
                    }
                }
                case 2: {
                    buffer = (CodecBuffer) message.obj;
                    int index = buffer.index;
                    int off = buffer.offset;
                    MediaCodec.CryptoInfo cryptoInfo = buffer.cryptoInfo;
                    long pts = buffer.presentationTimeUs;
                    int flags = buffer.flags;
                    try {
                        // Secure queueing holds the class-wide lock, so it never overlaps other
                        // code holding the same lock.
                        synchronized (AsyncCodec.LOCK) {
                            codec.mediaCodec.queueSecureInputBuffer(index, off, cryptoInfo, pts, flags);
                        }
                    } catch (RuntimeException e) {
                        AtomicReference pending = codec.pendingError;
                        do {
                            if (pending.compareAndSet(null, e)) break;
                        } while (pending.get() == null);
                    }
                    break;
                }
                case 3:
                    codec.callback.signal();
                    break;
                case 4:
                    Bundle params = (Bundle) message.obj;
                    try {
                        codec.mediaCodec.setParameters(params);
                    } catch (RuntimeException e) {
                        AtomicReference pending = codec.pendingError;
                        do {
                            if (pending.compareAndSet(null, e)) break;
                        } while (pending.get() == null);
                    }
                    break;
                default: {
                    AtomicReference pending = codec.pendingError;
                    // An unknown message code is stored as an IllegalStateException whose message
                    // is that code.
                    IllegalStateException e = new IllegalStateException(String.valueOf(message.what));
                    do {
                        if (pending.compareAndSet(null, e)) break;
                    } while (pending.get() == null);
                    break;
                }
            }
            if (buffer != null) {
                AsyncCodec.recycleBuffer(buffer);
                return;
            }
            return;
        }
        int msgWhat = message.what;
        // Once the weakly held dialog is collected, the listener receives null.
        if (msgWhat == DialogInterface.BUTTON_NEUTRAL || msgWhat == DialogInterface.BUTTON_NEGATIVE
                || msgWhat == DialogInterface.BUTTON_POSITIVE) {
            ((DialogInterface.OnClickListener) message.obj)
                    .onClick((DialogInterface) ((WeakReference) target).get(), message.what);
        } else if (msgWhat == 1) {
            ((DialogInterface) message.obj).dismiss();
        }
    }

    /**
     * The dialog is held only through a WeakReference, so messages still queued on this handler do
     * not keep it from being collected.
     */
    public MessageHandler(DialogInterface dialogInterface) {
        super();
        this.kind = 0;
        this.target = new WeakReference<>(dialogInterface);
    }
}
