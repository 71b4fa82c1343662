/*
 * Input stream wrapper used by HttpChannel. Each read goes straight to the source stream, while
 * available always reports the fixed length set at setup rather than the bytes left.
 */
package com.draronex.diagnostic.rpc.channels;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
    public InputStream source;
    public int length;

    @Override
    public int available() {
        return this.length;
    }

    @Override
    public int read() throws IOException {
        return this.source.read();
    }
}
