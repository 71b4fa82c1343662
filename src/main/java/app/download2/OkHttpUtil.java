/*
 * Wraps OkHttp for file transfer and reporting: whole-file download, resumable range download with
 * progress and retries, a content-length probe, a JSON post and a multipart upload. Every call
 * takes its client from getClient, which returns the shared client held by RequestConfigHolder,
 * and stores it in the instance field client. resumeDownload drives the resumable path: it
 * measures the local file, asks getContentLength for the server size, then hands a Range request
 * to downloadToFile, which writes through a RandomAccessFile and reports progress, success, cancel
 * or failure to the HttpDownloadCallback. createClient builds clients with second-based timeouts,
 * no proxy and an optional time-limited DNS.
 */
package app.download2;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.parameter.ReportDiagnosticEventParameter;
import com.draronex.diagnostic.download.HttpDownloadCallback;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;

import app.log.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpUtil {

    /**
     * Body type for the fastjson output sent by postDiagnosticEvent.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    public static final HashMap cache = new HashMap();
    public Request.Builder requestBuilder;
    public String url;
    public LinkedHashMap headers;
    public TimeoutOption timeout;
    public OkHttpClient client;

    /**
     * The url is only logged; the same shared client is returned for every url.
     */
    public static OkHttpClient getClient(String url) {

        Log.d("OkHttpUtil", "request:" + url);

        return RequestConfigHolder.requestConfig.client;

    }

    /**
     * All three timeouts are in seconds. When useTimeoutDns is set, DNS lookups are bounded by
     * connectTimeout as well. Proxy.NO_PROXY makes requests ignore any system proxy setting.
     */
    public static OkHttpClient createClient(long readTimeout, long connectTimeout, long writeTimeout, boolean retryOnFailure, boolean useTimeoutDns) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (useTimeoutDns) {
            builder.dns(new TimeoutDns(connectTimeout));
        }
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(retryOnFailure);
        builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        builder.proxy(Proxy.NO_PROXY);
        return builder.build();
    }

    /**
     * Returns filePath once the whole body is written, and "" on a non-2xx status, a failed write
     * or an IOException; try-with-resources closes the response on every path.
     */
    public final String downloadFile(String url, String filePath) {
        Request build = new Request.Builder()
                .url(url)
                .build();
        this.client = getClient(url);
        Call newCall = this.client.newCall(build);
        try (Response execute = newCall.execute()) {
            if (!execute.isSuccessful() || !writeResponseToFile(filePath, execute)) {
                Log.e("okhttp", execute.message());
            } else {
                return filePath;
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns true when the file is complete, either already on disk or after the ranged transfer,
     * and false on 404, cancel, a non-2xx reply or a final failure.
     */
    public final boolean resumeDownload(HttpDownloadCallback httpDownloadCallback) {
        DownloadTask2 downloadTask = httpDownloadCallback.request;
        try {
            String filePath = downloadTask.filePath;
            File file = new File(filePath);
            // The bytes already on disk give the resume offset; a missing file starts at 0.
            final long length = file.exists() ? file.length() : 0;
            httpDownloadCallback.onFileSaved(downloadTask.filePath);
            String url = downloadTask.url;
            // A value of 0 or less means the size is unknown, so the completeness check and log
            // update are skipped and the range request still goes ahead.
            long contentLengthParseInt = getContentLength(url, httpDownloadCallback);
            // a file the server lacks (404) has ended the download already
            if (httpDownloadCallback.notification.isHasError()) {
                return false;
            }
            if (contentLengthParseInt > 0) {
                // The local file already matches the server size, so success is reported without
                // another request.
                if (contentLengthParseInt == length) {
                    httpDownloadCallback.onSuccess(downloadTask.filePath);
                    return true;
                }
                // The log update is recorded only when CDN strategies are configured, and it
                // carries the server size and the resume offset.
                if (!CollectionUtils.isEmptyList(httpDownloadCallback.cdnStrategies)) {
                    DownloadLog downloadLog = httpDownloadCallback.log;
                    downloadLog.FileSize = contentLengthParseInt;
                    downloadLog.DownloadIndex = length;
                    downloadLog.downloadState = DownloadState.DOWN_STATE_UPDATE;
                    httpDownloadCallback.recordLog(downloadLog);
                }
            }
            Request.Builder builder2 = new Request.Builder();
            Request.Builder builder = builder2
                    .url(downloadTask.url)
                    .addHeader("RANGE", "bytes=" + length + "-");
            Request build = builder.build();
            AppLog.info("%s download range...%d", "OkHttpUtil", Long.valueOf(length));
            this.client = getClient(url);
            Call call = this.client.newCall(build);

            return downloadToFile(call, file, length, contentLengthParseInt, downloadTask.bufferSize, httpDownloadCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("OkHttpUtil", e.getMessage());
            // An unknown host or a missing file is treated as final, so no retry is made. Any
            // other exception retries while retryCount is above 0.
            boolean retryable = !((e instanceof UnknownHostException) || (e instanceof FileNotFoundException));
            if (downloadTask.retryCount > 0 && retryable) {
                downloadTask.retryCount -= 1;
                Log.d("OkHttpUtil", "retry download file, retry number is " + downloadTask.retryCount);
                DataUtils.sleepQuietly(downloadTask.taskId);
                // Each retry measures the file again, so bytes written before the failure become
                // the new offset; retryCount must drop first or the recursion would not end.
                return resumeDownload(httpDownloadCallback);
            } else {
                // The failure code is 400002 for an unknown host and 400001 for anything else,
                // with the exception message attached.
                httpDownloadCallback.onFailure(new ApiException((e instanceof UnknownHostException) ? 400002 : 400001, e.getMessage()));
                return false;
            }
        }
    }

    /**
     * Copies the body in 1 KB chunks into filePath, replacing any existing content. Returns true
     * at end of stream.
     */
    public static boolean writeResponseToFile(String filePath, Response response) {
        InputStream byteStream = response.body().byteStream();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(filePath));
            byte[] buffer = new byte[1024];
            while (true) {
                int read = byteStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // If a read or write fails, both streams are closed and false is returned; the partly
            // written file is left on disk.
            e.printStackTrace();
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        } catch (Throwable e) {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            throw e;
        }
        try {
            byteStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("OKHttp", ">>>>Download successful");
        return true;
    }

    /**
     * Writes the response body into outputFile starting at startPos. Returns true and calls
     * onSuccess at end of stream. Returns false when the task is cancelled, after ending it with
     * finishDownload, and calls onFailure for a non-2xx response. IOException from execute or read propagates.
     */
    public static boolean downloadToFile(Call call, File outputFile, long startPos, long totalLength, int bufferSize, HttpDownloadCallback callback) throws IOException {
        boolean success = false;
        Response response = call.execute();
        try {
            if (response != null && response.isSuccessful()) {
                // Without 206 the server sent the whole file, so it is written from the start.
                if (response.code() != 206) {
                    startPos = 0;
                }
                ResponseBody body = response.body();
                try {
                    // The buffer is clamped to 1024..8192 bytes: 512 becomes 1024, 65536 becomes
                    // 8192 and 4096 stays 4096.
                    bufferSize = Math.min(Math.max(bufferSize, 1024), 8192);
                    InputStream input = body.byteStream();

                    RandomAccessFile raf = null;
                    try {
                        RandomAccessFile rafTmp = new RandomAccessFile(outputFile, "rw");
                        raf = rafTmp; // 保存引用以便in finally中关闭
                        // Truncating to startPos removes stale bytes past the resume point, and
                        // with startPos 0 it empties the file before the full body is written.
                        rafTmp.setLength(startPos);
                        rafTmp.seek(startPos);

                        // Neither lastTime nor the byte count is reset inside the loop, so the
                        // speed is the average since this call began.
                        long lastTime = System.currentTimeMillis();
                        long downloadedBytesSinceLastUpdate = 0;
                        int readCount;
                        byte[] buffer = new byte[bufferSize];
                        while ((readCount = input.read(buffer)) != -1) {
                            // Cancel is checked after each read and before the write, so the chunk
                            // just read is not stored.
                            if (callback.task.canceled) {
                                // the cancel ends the download (END, canceled), which frees its url
                                callback.task.finishDownload(callback.notification, callback.notification.getUrl(), null, null);
                                // 手动关闭将会触发finally执行
                                return false;
                            }
                            rafTmp.write(buffer, 0, readCount);
                            downloadedBytesSinceLastUpdate += readCount;

                            long totalDownloadedBytes = startPos + downloadedBytesSinceLastUpdate;
                            long currentTime = System.currentTimeMillis();

                            double downloadSpeed;
                            // Example: 2,000,000 bytes after 4000 ms gives 2,000,000 / 4.0 =
                            // 500,000 bytes per second. Within the first millisecond the speed is
                            // 0.
                            if (currentTime > lastTime && downloadedBytesSinceLastUpdate >= 0) {
                                double timeInterval = (currentTime - lastTime) / 1000.0; // 秒为单位
                                if (timeInterval != 0) {
                                    downloadSpeed = downloadedBytesSinceLastUpdate / timeInterval; // 单位：字节/秒
                                } else {
                                    downloadSpeed = 0.0;
                                }
                            } else {
                                downloadSpeed = 0.0;
                            }

                            // Example: startPos 300 plus 200 read, with totalLength 1000, gives
                            // 500 * 100 / 1000 = 50. An unknown total gives 0.
                            int progress = totalLength > 0 ? (int) (totalDownloadedBytes * 100 / totalLength) : 0;
                            callback.onProgress(progress, downloadSpeed, totalDownloadedBytes);
                        }
                        callback.onSuccess(outputFile.getAbsolutePath());
                        success = true;
                        return success;
                    } finally {
                        if (input != null) {
                            input.close();
                        }
                        if (raf != null) {
                            raf.close();
                        }
                    }
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
            } else {
                // No body is read here; the method goes on to return false.
                callback.onFailure(new Exception("Response is not successful"));
            }
        }finally {
            if (response != null) {
                response.close();
            }
        }
        return false;
    }


    //测试阿里云不支持head请求
    public final long getContentLength(String url, HttpDownloadCallback httpDownloadCallback) throws IOException {
        // Returns the server's byte length for url. For hosts matched by the pattern it goes
        // straight to a GET; for others it first tries HEAD and uses its Content-Length. On a GET
        // 404 it calls onFailure and returns the size found so far, which is never above 0 at that
        // point.
        Response body = null;
        long size = 0;
        try {
            client = getClient(url);
            Pattern pattern = Pattern.compile("^(https?://)?([^/]+\\.)?aliyuncs\\.com");
            if (pattern.matcher(url).find()) {
                AppLog.verbose("%s download request not support HEAD...", "OkHttpUtil");
            }else {
                AppLog.verbose("%s download request support HEAD...", "OkHttpUtil");
                try {
                    Request request = (new Request.Builder())
                            .url(url)
                            .head()
                            .build();
                    // HEAD failures are printed and swallowed, so the GET fallback below still
                    // runs.
                    Response call = client.newCall(request).execute();
                    body = call;
                    if (call != null && call.isSuccessful()) {
                        String contentLength = call.header("Content-Length");
                        if (contentLength != null) {
                            size = Long.parseLong(contentLength);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (size > 0) {
                    return size;
                }
            }

            // HEAD gave no usable length: fall back to a GET request
            DataUtils.closeQuietly(body);
            Request build2 = new Request.Builder().url(url).build();
            body = client.newCall(build2).execute();
            if (body != null && body.code() == 404) {
                String msg = body.message();
                body.close();
                httpDownloadCallback.onFailure(new ApiException(body.code(), msg));
                return size;
            }
            // OkHttp reports -1 when the length is unknown. The GET body is not read, and it is
            // closed in finally.
            return body.body().contentLength();
        } catch (IOException e){
            e.printStackTrace();
            throw e;
        } finally {
            try {
                DataUtils.closeQuietly(body);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Serializes the parameter with fastjson, posts it as UTF-8 JSON and returns the response
     * text. A non-2xx status closes the response and throws IOException carrying the code.
     */
    public final String postDiagnosticEvent(String url, ReportDiagnosticEventParameter reportDiagnosticEventParameter) throws IOException {
        String str;
        RequestBody create = RequestBody.create(
                jsonMediaType,
                JSON.toJSONString(reportDiagnosticEventParameter)
        );

        // The header set is empty, so the request carries only what OkHttp adds itself.
        Headers.Builder builder = new Headers.Builder();
        Headers build = builder.build();
        Request build2 = new Request.Builder().headers(build).post(create).url(url).build();
        client = getClient(url);

        Response response = client.newCall(build2).execute();

        if (response.isSuccessful()) {
            // Reading the body as a string consumes it and closes it.
            str = response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response.code());
        }

        return str;

    }



    /**
     * Posts the file as the multipart part "file" and returns the response text; "" on a non-2xx
     * status or any I/O failure, like downloadFile.
     */
    public final String uploadFile(String url, String filePath) {
        File file = new File(filePath);
        Request request = new Request.Builder()
                .url(url)
                .post(Downloader.multipart(null, file, file.getName()))
                .build();
        // Like the other calls, the chosen client is kept in the client field.
        this.client = getClient(url);
        try (Response response = this.client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e("okhttp", response.message());
                return "";
            }
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

}
