/*
 * A checked exception raised by HttpChannel that holds a numeric code, either an HTTP status or
 * 10001/10002, and the channel that raised it.
 */
package com.draronex.diagnostic.rpc.channels;

public final class HttpChannelException extends Exception {
    private int code;
    final HttpChannel outer;

    public HttpChannelException(HttpChannel outer, int code, String detailMessage) {
        super(detailMessage);
        this.outer = outer;
        this.code = code;
    }
}
