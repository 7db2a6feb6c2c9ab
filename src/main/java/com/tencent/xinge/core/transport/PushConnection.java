/*
 * Abstract base for push connections: subclasses supply connect, isConnected, write and
 * enableWriting, and close does nothing unless overridden. All instances share one static Handler,
 * which runs on a single lazily started HandlerThread. process decodes one ExternalMsg from a
 * buffer and dispatches it.
 */
package com.tencent.xinge.core.transport;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.xinge.common.buffer.Buffer;
import com.tencent.xinge.core.dispatcher.Dispatcher;
import com.tencent.xinge.core.msg.external.ExternalMsg;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class PushConnection {

    /**
     * Calling this starts the shared handler thread if it is not running yet.
     */
    protected static boolean isCurrentHandlerThread() {
        return Thread.currentThread().getId() == getHandler().getLooper()
                .getThread().getId();
    }

    /**
     * Synchronized so that concurrent first calls create only one thread and one handler.
     */
    protected static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread t = new HandlerThread("PushConnection");
            t.start();
            handler = new Handler(t.getLooper());

        }
        return handler;
    }

    public abstract void connect();

    public abstract boolean isConnected();

    public abstract void write(ByteBuffer[] content);

    public void close() {
    }

    public abstract void enableWriting(boolean enable);

    protected static ExternalMsg process(Buffer content) throws IOException {
        int idx = content.getReadIndex();
        ExternalMsg msg = ExternalMsg.decode(content);
        if (msg == null) {
            // When nothing could be decoded, the read index is restored, so the same bytes are
            // decoded again on the next call.
            content.setReadIndex(idx);
        } else {
            Dispatcher.dispatchExternalMsg(msg);
        }
        return msg;
    }

    protected Context applicationCtx;
    protected static Handler handler;

}
