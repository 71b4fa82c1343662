/*
 * STAND-IN (test code, never shipped): part of the loopback stand-in for the vendor's cloud servers, written from the
 * requests the app's cloud clients make (com.draronex.dcloud.*, app.download2.*). This file reads the bodies those
 * clients send: url-encoded forms (OkHttp FormBody) and multipart forms (OkHttp MultipartBody).
 */
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of a posted form; the files of a multipart form are kept apart with their file names. */
final class FormData {

    /** Text fields by name. */
    final Map<String, String> fields = new LinkedHashMap<>();
    /** File parts by field name. */
    final Map<String, Part> files = new LinkedHashMap<>();

    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    String get(String name) {
        return fields.get(name);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses a body by its Content-Type: multipart/form-data, else application/x-www-form-urlencoded. */
    static FormData parse(String contentType, byte[] body) {
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            return parseMultipart(contentType, body);
        }
        return parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
    }

    static FormData parseUrlEncoded(String text) {
        FormData form = new FormData();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static FormData parseMultipart(String contentType, byte[] body) {
        FormData form = new FormData();
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return form;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = new byte[Math.max(0, end - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = null;
            String fileName = null;
            String partType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    form.files.put(name, new Part(fileName, partType, data));
                } else {
                    form.fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return form;
    }

    private static String attribute(String header, String attribute) {
        String key = attribute + "=\"";
        int at = 0;
        while ((at = header.indexOf(key, at)) >= 0) {
            char before = at == 0 ? ' ' : header.charAt(at - 1);
            if (before == ' ' || before == ';') {
                int end = header.indexOf('"', at + key.length());
                return end < 0 ? null : header.substring(at + key.length(), end);
            }
            at += key.length();
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
