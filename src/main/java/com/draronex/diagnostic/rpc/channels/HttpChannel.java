/*
 * A channel over one HTTP(S) request. open connects with the configured url and method, accepts
 * only status 200 or 206, and exposes the response body as the input stream. The body is wrapped
 * in a LimitedInputStream when Content-Length is positive, and a POST also exposes the request
 * output stream. Failures become HttpChannelException carrying the HTTP status, or code 10001 for
 * the body stream or 10002 for the request stream. Any exception in open closes the channel and is
 * rethrown.
 */
package com.draronex.diagnostic.rpc.channels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * HTTP(s)远程资源代理
 */
public final class HttpChannel extends Channel {

    public String url;
    /**
     * Both url and method must be set before open. Method is compared case-insensitively and sent
     * in upper case.
     */
    public String method;
    public HttpURLConnection connection; // current connection
    public InputStream inputStream;
    public OutputStream outputStream;

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    @Override
    public void closeStreams() {
        // Each resource is closed in its own try, so one failure does not skip the others. A field
        // is nulled only when its close throws.
        try {
            if (this.outputStream != null) this.outputStream.close();
        } catch (Exception ignored) { this.outputStream = null; }
        try {
            if (this.connection != null) this.connection.disconnect();
        } catch (Exception ignored) { this.connection = null; }
        try {
            if (this.inputStream != null) this.inputStream.close();
        } catch (Exception ignored) { this.inputStream = null; }
    }

    @Override
    public void open() throws Exception {
        try {
            // No Range is requested (end is 0). A null result fails at the next call and ends in
            // the outer catch, which closes the channel and rethrows, so the caller sees it.
            this.connection = this.openConnection2(this.url, 0, 0);

            InputStream is;

            try {
                // A Content-Length of -1 (unknown) or 0 leaves the raw stream. Channel.readInto
                // treats that stream as ended once a read returns nothing.
                int contentLen = this.connection.getContentLength();
                is = this.connection.getInputStream();
                if (contentLen > 0) {
                    LimitedInputStream lis = new LimitedInputStream();
                    lis.source = is;
                    lis.length = contentLen;
                    is = lis;
                }
            } catch (IOException e) {
                throw new HttpChannelException(this, 10001, e.getMessage());
            }

            this.inputStream = is;

            URLConnection c = this.connection;
            OutputStream os = null;

            // Only POST gets an output stream; for every other method it stays null.
            if (this.method.toLowerCase(Locale.ENGLISH).equals("post")) {
                try {
                    os = c.getOutputStream();
                } catch (IOException e) {
                    throw new HttpChannelException(this, 10002, e.getMessage());
                }
            }

            this.outputStream = os;
        } catch (Exception e) {
            e.printStackTrace();
            this.close();
            throw e;
        }
    }

    /**
     * Returns a connected HttpURLConnection for status 200 or 206. Returns null when the URL is
     * malformed or an IOException occurs. Any other status disconnects and throws
     * HttpChannelException with that status as its code.
     */
    public final HttpURLConnection openConnection2(final String url, long start, long end) throws HttpChannelException {
        URL _url;
        HttpURLConnection connection = null;
        try {
            _url = new URL(url);
            connection = (HttpURLConnection) _url.openConnection();
            // The connect timeout is 5000 ms; no read timeout is set.
            connection.setConnectTimeout(5000);
            connection.setRequestMethod(this.method.toUpperCase(Locale.ENGLISH));

            // Example: start 100 and end 199 send Range: bytes=100-199; an end of 0 sends no Range
            // header.
            if (end > 0) connection.setRequestProperty("Range", "bytes=" + start + "-" + end);

            connection.connect();

            int status = connection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK
                    || status == HttpURLConnection.HTTP_PARTIAL) return connection;
            else {
                connection.disconnect();
                throw new HttpChannelException(this, status, "http error");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A connection that failed partway is disconnected before null is returned.
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
