package app.download2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP helpers on the shared client (RequestConfigHolder): whole-file download with
 * progress, plain request, multipart uploads. A status outside 2xx throws TransferException with
 * that code; an I/O failure throws it with code -1.
 */
public final class Downloader {

    /**
     * Writes the body of url to savePath (parents created, file replaced), reporting the bytes so
     * far against the Content-Length (-1 when unknown) to listener when one is given.
     */
    public static void download(String url, String savePath, DownloadProgressListener listener) throws TransferException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpUtil.getClient(url).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new TransferException(response.code(), response.message());
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            File file = new File(savePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    if (listener != null) {
                        listener.onDownloadFileProgressChanged(url, savePath, current, total);
                    }
                }
            }
        } catch (IOException e) {
            throw new TransferException(-1, e.getMessage());
        }
    }

    /**
     * Sends one request and returns the response text. contentType 0 posts the body as a form
     * (application/x-www-form-urlencoded), any other value as JSON; a null body sends none.
     */
    public static String request(int contentType, String url, String method, Map<String, String> headers, String body) throws TransferException {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        RequestBody requestBody = null;
        if (body != null) {
            MediaType mediaType = contentType == 0
                    ? MediaType.parse("application/x-www-form-urlencoded; charset=utf-8")
                    : OkHttpUtil.jsonMediaType;
            requestBody = RequestBody.create(body, mediaType);
        }
        builder.method(method, requestBody);
        return execute(url, builder.build());
    }

    /**
     * Posts the file at filePath as the multipart part "file", after the form fields of params,
     * with the given headers; returns the response text.
     */
    public static String upload(String filePath, String url, HashMap<String, String> params, HashMap<String, String> headers) throws TransferException {
        File file = new File(filePath);
        MultipartBody body = multipart(params, file, file.getName());
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return execute(url, builder.build());
    }

    /**
     * Form upload (e.g. an OSS PostObject): the fields first, then the file as the part "file"
     * named fileName. A status outside 2xx or an I/O failure throws TransferException.
     */
    public static void uploadFile(String url, String filePath, String fileName, HashMap<String, String> fields) throws TransferException {
        MultipartBody body = multipart(fields, new File(filePath), fileName);
        execute(url, new Request.Builder().url(url).post(body).build());
    }

    private static String execute(String url, Request request) throws TransferException {
        try (Response response = OkHttpUtil.getClient(url).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new TransferException(response.code(), response.message());
            }
            return response.body().string();
        } catch (IOException e) {
            throw new TransferException(-1, e.getMessage());
        }
    }

    static MultipartBody multipart(Map<String, String> fields, File file, String fileName) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue() != null) {
                    builder.addFormDataPart(field.getKey(), field.getValue());
                }
            }
        }
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        MediaType mediaType = mimeType == null ? null : MediaType.parse(mimeType);
        builder.addFormDataPart("file", fileName, RequestBody.create(file, mediaType));
        return builder.build();
    }
}
