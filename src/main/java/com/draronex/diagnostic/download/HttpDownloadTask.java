/*
 * Downloads each URL of a parameter over HTTP, in order, into a .tmp file beside the target, then
 * checks the MD5, renames the file and reports. startDownload reuses a file whose MD5 already
 * matches. Otherwise it applies the current CDN strategy to the URL, buffer size, retry count and
 * interval and hands an HttpDownloadCallback to the shared download engine, whose outcome leads
 * back into startDownload or finishDownload. After the URL loop, the task clears its references
 * and returns itself to the pool that DownloadTaskFactory draws from.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.Recycler;
import io.netty.util.internal.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.util.List;

import app.download2.DownloadTask2;
import app.download2.RequestConfigHolder;
import app.files.DownloadFile;
import app.files.FileUtils;
import app.log.AppLog;

public final class HttpDownloadTask extends DownloadTask {

    public static final DownloadObjectRecycler RECYCLER = new DownloadObjectRecycler();
    public Recycler.Handle handle;

    @Override
    public final void executeDownload() {
        DownloadParameter parameter;
        for (String url : this.parameter.getUrls()) {
            // Cancellation is checked only between URLs.
            if (this.canceled)
                break;

            parameter = this.parameter;
            startDownload(parameter, url, parameter.isShowProgress());
        }

        // Clears the job references before recycle so a pooled instance keeps no old parameter or
        // listener; the factory allocates the buffer again.
        this.canceled = false;
        this.parameter = null;
        this.listener = null;
        this.buffer = null;
        this.handle.recycle(this);
    }

    public final void startDownload(DownloadParameter parameter, String url, boolean isShowProgress_) {
        AppLog.debug("%s=>%s", "ADVHttp:Download", url);
        DownloadNotification notification = createNotification(url);
        notification.setPartialUpdate(parameter.isPartialUpdate());
        notification.setOriginVersion(parameter.getOriginVersion());
        notification.setDestVersion(parameter.getDestVersion());
        notification.setShowProgress(parameter.isShowProgress());
        String fileName = DownloadFile.fileNameFromUrl(url);
        // Only the first ".ZIP" is lowercased, and the match is case-sensitive: FW.ZIP becomes
        // FW.zip, while fw.Zip stays as it is.
        fileName = fileName.replaceFirst("\\.ZIP", ".zip");
        String file = this.parameter.getTargetDir() + "/" + fileName;
        notification.setTargetPath(file);
        notification.setMd5(parameter.fetchMD5());
        File fileTemp = new File(file);
        String md5_ll_character_number = parameter.fetchMD5();
        String fileFinal = notification.getTargetPath() + ".tmp";
        File file_final = new File(fileFinal);

        // The target with a matching MD5 is checked before the .tmp file. An empty expected MD5
        // never matches, so without one the file is never reused.
        if (fileTemp.exists() && (TextUtils.isEmpty(md5_ll_character_number) ? false
                : md5_ll_character_number.equalsIgnoreCase(FileUtils.fileMd5(fileTemp, 8192)))) {
            file = fileTemp.getPath();
        } else if (file_final.exists()) {
            //如果是.tmp文件，先做MD5校验
            if (TextUtils.isEmpty(md5_ll_character_number) ? false
                    : md5_ll_character_number.equalsIgnoreCase(FileUtils.fileMd5(file_final, 8192))) {
                file = file_final.getPath();
            } else {
                file = "";
            }
        } else {
            file = "";
        }

        if (!TextUtils.isEmpty(file)) { //本地已存在同名且MD5值校验一致，不下载
            AppLog.debug("%s:Completed(exists)=>%s", "ADVHttp:Download", url);
            // A null MD5 here skips the check in finishDownload, which only renames the reused
            // file onto the target path.
            finishDownload(notification, url, file, null);
            return;
        }

        //start download
        if (listener != null) {
            try {
                ((DownloadListener) listener).onStart(this, notification);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //check.tmp file
        if (!file_final.exists() ? !FileUtils.createFileWithParents(file_final) : false) {
            // Reached only when the .tmp file was missing and could not be created with its parent
            // directories; an existing .tmp file is kept as it is.
            notification.setErrorCode(30000);
            notification.setErrorText("Can not create local file.");
            notification.setHasError(true);
            finishDownload(notification, notification.getUrl(), null, null);
            return;
        }

        //execute download.
        int bufferSize = 2048;
        // Defaults without a CDN strategy are 2048-byte packets, 5 retries and an interval value
        // of 1000. With a strategy, a retry interval of 3 gives 3000.
        int req_retry_count = 5;
        int newTask = 1000;
        if (strategy == null || CollectionUtils.isEmptyList(strategy.getCdnStrategyList())) {
        } else {
            // The sorted list is computed once per task; the factory resets it to null for each
            // reused instance.
            if (cdnStrategies == null) {
                cdnStrategies = strategy.sortCdnStrategies();
            }
            // Clamped to the last entry: 3 CDNs with cdnIndex 5 use entry 2.
            int index = Math.min(cdnStrategies.size() - 1, this.cdnIndex);
            bufferSize = cdnStrategies.get(index).getPacketSizeLimit();
            AppLog.debug("%s:Before switch CDN=>%s", "ADVHttp:Download", url);
            url = url.replaceAll("https?://[^/]+", cdnStrategies.get(index).getDomain());
            AppLog.debug("%s:After switch CDN=>%s", "ADVHttp:Download", url);
            req_retry_count = cdnStrategies.get(index).getRetriesNumLimit();
            newTask = newTask * cdnStrategies.get(index).getRetriesInterval();
        }

        List<CdnStrategy> strategies = this.cdnStrategies;
        HttpDownloadCallback callback = new HttpDownloadCallback();//下载回调
        callback.notification = notification;
        callback.fileName = url;
        callback.task = this;
        // The callback's cancelled field carries the show-progress flag, and its downloadedBytes
        // field carries a start time for the log throttle.
        callback.cancelled = isShowProgress_;
        callback.retryCount = 0;
        callback.downloadedBytes = System.currentTimeMillis();
        callback.cdnStrategies = strategies;
        DownloadTask2 request = new DownloadTask2();
        request.url = url;
        // The engine writes to the .tmp path, and finishDownload later renames that file to the
        // target.
        request.filePath = fileFinal;
        request.retryCount = req_retry_count;//重连次数
        request.bufferSize = bufferSize;//包长
        request.taskId = newTask;//重发间隔
        callback.request = request;
        AppLog.debug("%s:Start=>%s", "ADVHttp:Download", url);
        //执行下载
        RequestConfigHolder.requestConfig.resumeDownload(callback);

    }

    public HttpDownloadTask() {
        cdnIndex = 0;
        cdnStrategies = null;
    }

    public HttpDownloadTask(int i) {
    }


    /**
     * url is the URL, filePath the downloaded file and md5 the expected MD5. A null or empty
     * md5 skips the MD5 check.
     */
    public final void finishDownload(DownloadNotification original, String url, String filePath, String md5) {
        DownloadNotification notification = original.copy();
        if ((!this.canceled || !StringUtil.isNullOrEmpty(cancelUrl)) && (!(StringUtil.isNullOrEmpty(url) ? this
                .canceled && StringUtil.isNullOrEmpty(cancelUrl) : this.canceled && url.equals
                (cancelUrl)))) {
            notification.setCanceled(false);
        } else {
            notification.setCanceled(true);
        }

        boolean tmpBul = true;
        //MD5值校验
        if (!notification.isCanceled() && !notification.isHasError() && !TextUtils.isEmpty(md5)) {
            // Runs only for an uncanceled, error-free finish with a nonempty expected MD5; a
            // mismatch deletes the file and reports 30004.
            File file = new File(filePath);
            String str_md5_no = FileUtils.fileMd5(file, 8192);
            if (TextUtils.isEmpty(md5) ? true : !md5.equalsIgnoreCase(str_md5_no)) {
                notification.setErrorCode(30004);
                notification.setErrorText("MD5 error");
                notification.setHasError(true);
                FileUtils.deleteFile(filePath);
                AppLog.debug("%s:Failed(Md5 check error)=>%s", "ADVHttp:Download", url);
                tmpBul = false;
            }
        }
        //重命名为最终文件
        if (!notification.isCanceled() && !notification.isHasError() && tmpBul) {
            // Canceled or failed downloads leave filePath in place. A reused target file is renamed
            // onto itself.
            FileUtils.renameFile(filePath, notification.getTargetPath());
        }

        notification.setState("END");
        if (!TextUtils.isEmpty(notification.getErrorText()) && notification.getErrorText()
                .contains("\"")) {
            // Double quotes become single quotes, so say "x" is reported as say 'x'.
            String _errorText = notification.getErrorText().replaceAll("\"", "'");
            AppLog.debug("%s:Failed(%s)=>%s", "ADVHttp:Download", _errorText, url);
            notification.setErrorText(_errorText);
        }

        if (this.listener != null) {
            try {
                // Exactly one counter grows per finish, and only when a listener is set. With 3
                // URLs, the third finish brings the sum to 3, and all counters reset.
                if (notification.isHasError())
                    this.errorCount++;
                else if (notification.isCanceled())
                    this.cancelCount++;
                else this.successCount++;
                ((DownloadListener) this.listener).onFinish(this, notification);
                if (this.parameter.getUrls().length <= errorCount + cancelCount + successCount) {
                    this.successCount = 0;
                    this.errorCount = 0;
                    this.cancelCount = 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Closeable[] arrayOfClose = {null, null, null};

        for (Closeable closeable : arrayOfClose) {
            DataUtils.closeQuietly(closeable);
        }
    }

}
