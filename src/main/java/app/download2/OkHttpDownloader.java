/*
 * Finds a remote file's size and writes an HTTP response body into a local file.
 * fetchContentLength switches this instance to the shared HttpClientHolder client. It tries a HEAD
 * request unless the host is under aliyuncs.com, then falls back to a GET whose body length it
 * reads. downloadRange executes a Call the caller built, writes from the given offset and reports
 * percentages to the callback. On completion it strips a .tmp suffix from the file name.
 */
package app.download2;

import android.util.Log;

import app.diagnosis.update.OnlineUiDownloadCallback;
import app.files.FileUtils;
import app.log.DebugLogSetup;

import com.draronex.diagnostic.framework.DataUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDownloader {
    public OkHttpClient client;

    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Returns the HEAD Content-Length when it is positive; otherwise the GET body's contentLength,
     * which OkHttp gives as -1 when unknown, or downloadCount for a 404. An IOException from the
     * GET is rethrown.
     */
    public final long fetchContentLength(String fileUrl) throws IOException {
        Response response = null;
        long downloadCount = 0;
        try {
            DebugLogSetup.debugWriter.getClass();
            Log.d("OkHttpUtil", "request:" + fileUrl);
            // Replaces the client field with the shared one on every call, discarding any client
            // set earlier.
            this.client = HttpClientHolder.httpHelper.client;
            // Matches an optional http or https scheme and optional subdomains before aliyuncs.com
            // at the start of the URL; a match skips the HEAD attempt.
            boolean isOssMatch = Pattern.compile("^(https?://)?([^/]+\\.)?aliyuncs\\.com").matcher(fileUrl).find();
            final boolean enableHead;
            if (isOssMatch) {
                Log.i("OkHttpUtil", "download request not support HEAD... ");
                enableHead = false;
            } else {
                enableHead = true;
                Log.i("OkHttpUtil", "download request support HEAD... ");
            }
            // 排除阿里云 oss 的下载
            if (enableHead) {
                try {
                    Request request = new Request.Builder()
                            .url(fileUrl)
                            .head()
                            .build();
                    Call call = this.client.newCall(request);
                    response = call.execute();
                    if (response.isSuccessful()) {
                        String contentLength = response.header("Content-Length");
                        if (null != contentLength) {
                            // A non-numeric header throws NumberFormatException, which the catch
                            // below absorbs so the GET fallback still runs.
                            downloadCount = Long.parseLong(contentLength);
                            if (downloadCount > 0) {
                                return downloadCount;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closes the HEAD response, if any, before the variable is reused for the GET.
            DataUtils.closeQuietly(response);
            Request request = new Request.Builder().url(fileUrl).build();
            Call call = this.client.newCall(request);
            response = call.execute();
            // A 404 returns downloadCount without reading a body; it is 0 unless HEAD supplied a
            // zero or negative length.
            if (null != response && 404 == response.code()) {
                response.message();
                response.close();
                return downloadCount;
            } else {
                // Any status other than 404 returns the body length, whether or not the response
                // succeeded.
                return response.body().contentLength();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                DataUtils.closeQuietly(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final int defaultFlag = 0;

    /**
     * Writes the body into localFile from offset onward, keeping the bytes before it;
     * contentLength is the full file size, used only for percentages and the final report.
     */
    public static void downloadRange(Call call, File localFile, long offset, long contentLength, OnlineUiDownloadCallback downloadCallback) {
        Response response = null;
        InputStream is = null;
        RandomAccessFile fileWriter = null;
        try {
            response = call.execute();
            if (null == response || !response.isSuccessful()) {
                downloadCallback.onError(new ApiException("Response is not successful"));
                return;
            }
            is = response.body().byteStream();
            // Without 206 the server sent the whole file, so it is written from the start.
            if (response.code() != 206) {
                offset = 0;
            }
            // Mode rw creates the file when it is missing and keeps its existing bytes, so seek
            // can resume inside it.
            fileWriter = new RandomAccessFile(localFile, "rw");
            fileWriter.seek(offset);
            byte[] buffer = new byte[2048];
            long downloadSize = 0;
            int readByteCount;
            while (-1 != (readByteCount = is.read(buffer))) {
                downloadSize += readByteCount;
                fileWriter.write(buffer, 0, readByteCount);
                // Speed is always reported as 0.
                double speed = 0.0D;
                long currentDownloadCount = downloadSize + offset;
                BigDecimal total = BigDecimal.valueOf(contentLength);
                int fileDownloadPercent = 0;
                // 总长度未知时进度保持为 0
                if (total.compareTo(BigDecimal.ZERO) > 0) {
                    // Percent of the whole file done, counting the offset; e.g. offset 1000 plus
                    // 500 read of 3000 gives 1500/3000 = 0.5000, times 100 = 50.
                    fileDownloadPercent = BigDecimal
                            .valueOf(currentDownloadCount)
                            .divide(total, 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100))
                            .intValue();
                }
                downloadCallback.onProgress(fileDownloadPercent, speed, currentDownloadCount);
            }
            // 模块下载进度完成
            fileWriter.close();
            // Reports 100 percent and contentLength bytes however many bytes the stream actually
            // delivered.
            downloadCallback.onProgress(100, 0.0D, contentLength);
            // 去掉 .tmp 后缀并重命名文件
            String localTransferFile = localFile.getAbsolutePath();
            // A path without .tmp is reported as is; otherwise the last four characters are cut,
            // e.g. "a.zip.tmp" becomes "a.zip", and the renamed path is reported.
            if (!localTransferFile.endsWith(".tmp")) {
                downloadCallback.onSuccess(localTransferFile);
            } else {
                String newLocalTransferFile = localTransferFile.substring(0, localTransferFile.length() - 4);
                FileUtils.renameFile(localTransferFile, newLocalTransferFile);
                downloadCallback.onSuccess(newLocalTransferFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            downloadCallback.onError(e);
        } catch (Exception e) {
            e.printStackTrace();
            downloadCallback.onError(e);
        } finally {
            // On success fileWriter was already closed above; by the Closeable contract a second
            // close has no effect.
            if (null != fileWriter) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != response) {
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
