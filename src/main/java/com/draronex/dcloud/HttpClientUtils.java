/*
 * Static HTTP POST helpers built on HttpURLConnection. openPostConnection returns an unconnected
 * POST connection; postWithHeaders and postForSuccess add headers and a UTF-8 body to it.
 * readResponse then reads a 200 reply into a string, unwrapping gzip when present.
 * postEncryptedForBytes sets up its own connection, sends a 16-character key in a request header,
 * and AES-decrypts the Base64 reply with that key.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class HttpClientUtils {
    /**
     * Timeouts are in milliseconds, and any value at or below zero becomes 50000, so passing 0, 0
     * gives 50-second limits. The connection is not yet connected, so callers can still add
     * request properties.
     */
    public static HttpURLConnection openPostConnection(int connectTimeout, int readTimeout, String url) throws IOException {
        if (connectTimeout <= 0) {
            connectTimeout = 50000;
        }

        if (readTimeout <= 0) {
            readTimeout = 50000;
        }

        URL localUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) localUrl.openConnection();
        urlConnection.setRequestMethod(String.valueOf("POST").toUpperCase(Locale.ENGLISH));
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setDoInput(true);
        if (urlConnection.getRequestMethod().equals("POST")) {
            urlConnection.setDoOutput(true);
        }

        urlConnection.setRequestProperty("Charset", "UTF-8");
        urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        urlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
        // Zero requests the default chunk length, so the body is streamed in chunks instead of
        // being buffered first.
        urlConnection.setChunkedStreamingMode(0);
        urlConnection.setInstanceFollowRedirects(true);
        return urlConnection;
    }

    /**
     * Only status 200 produces a string, decoded with the given charset name; any other status
     * returns null. On the 200 path the stream is closed in finally, and any read failure is
     * printed and then rethrown.
     */
    public static String readResponse(HttpURLConnection con, String encoding) throws IOException {
        InputStream inputStream = con.getInputStream();
        int statusCode = con.getResponseCode();
        String content = null;
        byte[] buf = null;
        int segCount = 0;
        if (statusCode == 200) {
            String contentEncoding = con.getContentEncoding();
            if (contentEncoding != null && !contentEncoding.trim().equals("") && contentEncoding.indexOf("gzip") >= 0) {
                inputStream = new GZIPInputStream(inputStream);
            }

            // segCount counts the bytes stored in buf and remaining counts the free space after
            // them, so segCount + remaining always equals buf.length.
            int remaining = 8192;
            buf = new byte[8192];

            try {
                while (true) {
                    int readedBytes;
                    if (remaining > 0) {
                        readedBytes = inputStream.read(buf, segCount, remaining);
                    } else {
                        // buffer is full: read a chunk aside and grow the buffer only when more data arrives
                        byte[] newBuf = new byte[2048];
                        readedBytes = inputStream.read(newBuf, 0, 2048);
                        if (readedBytes > 0) {
                            // Example: with 8192 bytes stored and 2048 more read aside, buf
                            // doubles to 16384 and the chunk is placed at offset 8192. The updates
                            // below then leave segCount at 10240 and remaining at 6144.
                            int oldSize = buf.length;
                            int buffSize = oldSize * 2;
                            remaining += buffSize - oldSize;
                            buf = Arrays.copyOf(buf, buffSize);
                            System.arraycopy(newBuf, 0, buf, oldSize, readedBytes);
                        }
                    }

                    if (readedBytes <= 0) {
                        break;
                    }

                    segCount += readedBytes;
                    remaining -= readedBytes;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        // buf is set only on the 200 path, so an empty 200 body decodes zero bytes and returns an
        // empty string rather than null.
        if (buf != null && buf.length > 0) {
            content = new String(buf, 0, segCount, encoding);
        }

        return content;
    }

    /**
     * headers must be non-null, and each value must be a String because it is cast. A null or
     * empty parameters string sends no body. The connection is disconnected even when reading
     * fails.
     */
    public static String postWithHeaders(String url, String parameters, HashMap headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = openPostConnection(connectTimeout, readTimeout, url);
        if (headers.size() > 0) {
            Set<String> it = headers.keySet();

            for (String key : it) {
                con.addRequestProperty(key, (String) headers.get(key));
            }
        }

        String result;
        try {
            if (!TextUtils.isEmpty(parameters)) {
                byte[] bypes = parameters.getBytes("UTF-8");
                con.setRequestProperty("Content-Length", String.valueOf(bypes.length));
                con.connect();
                OutputStream outStream = con.getOutputStream();
                outStream.write(bypes);
                outStream.flush();
                outStream.close();
            } else {
                con.connect();
            }

            result = readResponse(con, "UTF-8");
        } finally {
            con.disconnect();
        }
        return result;
    }

    /**
     * Uses a 10-second connect and a 5-second read timeout. parameters must be non-null. The
     * method reports success for status 200 or 201 without reading the body.
     */
    public static boolean postForSuccess(String url, String parameters, HashMap headers) throws IOException {
        HttpURLConnection con = openPostConnection(10000, 5000, url);
        if (headers.size() > 0) {
            Set<String> it = headers.keySet();

            for (String key : it) {
                con.addRequestProperty(key, (String) headers.get(key));
            }
        }

        byte[] bytes = parameters.getBytes("UTF-8");
        con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        con.connect();
        OutputStream outStream = con.getOutputStream();
        outStream.write(bytes);
        outStream.flush();
        outStream.close();
        int statusCode = con.getResponseCode();
        con.disconnect();
        return statusCode == 200 || statusCode == 201;
    }

    /**
     * Returns null when the key is not exactly 16 characters, when the body is empty, or when the
     * status is not 200. Every other outcome returns the decrypted bytes or throws.
     */
    public static byte[] postEncryptedForBytes(String url, String parameters, String encryptionKey) {
        byte[] content = null;
        HttpURLConnection con = null;

        try {
            URL urls = new URL(url);
            con = (HttpURLConnection) urls.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(50000);
            con.setReadTimeout(50000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            con.setRequestProperty("Accept-Encoding", "gzip,deflate");
            boolean isSeed = false;
            // Only a 16-character key turns on decryption; its UTF-8 bytes are sent hex-encoded by
            // CryptoUtils.toHex in a request header.
            if (encryptionKey != null && encryptionKey.length() == 16) {
                isSeed = true;
                byte[] seedBytes = encryptionKey.getBytes("UTF-8");
                String seedHeader = CryptoUtils.toHex(seedBytes);
                con.setRequestProperty("Draronex_Seed", seedHeader);
            }

            byte[] bytes;
            // When there is no body, the getInputStream call inside readResponse opens the
            // connection implicitly.
            if (parameters != null && !parameters.trim().equals("")) {
                bytes = parameters.getBytes("utf-8");
                con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                OutputStream outStream = con.getOutputStream();
                outStream.write(bytes);
                outStream.flush();
                outStream.close();
            }

            String response = readResponse(con, "ascii");
            if (!TextUtils.isEmpty(response) && isSeed) {
                try {
                    // Flag 2 is Base64.NO_WRAP and mode 2 is Cipher.DECRYPT_MODE. The key's UTF-8
                    // bytes serve directly as the AES key.
                    bytes = Base64.decode(response, 2);
                    if (!TextUtils.isEmpty(encryptionKey)) {
                        try {
                            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                            SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKey.getBytes(StandardCharsets.UTF_8), "AES");
                            aes.init(2, secretKeySpec);
                            content = aes.doFinal(bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            return content;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; writing throw lets the compiler treat this catch block as
            // ending abruptly.
            throw sneakyThrow(thrown);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
