/*
 * The base for byte channels. Subclasses supply streams, open and closeStreams, while close and
 * readInto are shared. close runs closeStreams only while the opened flag is true and clears the
 * flag first. readInto copies what the input stream reports as available into a Netty ByteBuf and
 * returns the count, 0, or -1 when a length-limited or HTTP stream has ended.
 */
package com.draronex.diagnostic.rpc.channels;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Channel {

    /**
     * close acts only while this is true and resets it before cleanup; nothing in this class sets
     * it to true.
     */
    public final AtomicBoolean opened = new AtomicBoolean(false);

    public abstract InputStream getInputStream();
    public abstract OutputStream getOutputStream();
    public abstract void closeStreams();
    public abstract void open() throws Exception;

    public final void close() {
        // On a channel whose flag is false, close returns without calling closeStreams.
        if (this.opened.get()) {
            this.opened.set(false);
        } else return;

        try {
            // Errors from subclass cleanup are swallowed, so close never throws.
            this.closeStreams();
        } catch (Exception ignored) {
        }
    }

    public final int readInto(ByteBuf dest) throws IOException {
        final InputStream is = this.getInputStream();
        // A channel with no input stream yet reports 0 bytes read.
        if (is == null) return 0;

        final boolean isHttpChannel = this instanceof HttpChannel;
        final boolean isLimited = is instanceof LimitedInputStream;
        int readBytes;

        try {
            int avaliable = is.available();

            // When nothing is available: a LimitedInputStream reporting 0 counts as ended (-1),
            // other non-HTTP channels return 0, and an HTTP stream without a length tries to fill
            // the buffer's writable space.
            if (avaliable == 0) {
                if (isLimited) return -1;
                if (!isHttpChannel) return 0;
                avaliable = dest.writableBytes();
            }

            // Netty returns the number of bytes actually read, or -1 at end of stream. Example:
            // available 10 reads up to 10 bytes.
            readBytes = dest.writeBytes(is, avaliable);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        // an HTTP body of unknown length has ended when nothing more could be read
        if (isHttpChannel && !isLimited && readBytes <= 0) return -1;

        return readBytes;
    }
}
