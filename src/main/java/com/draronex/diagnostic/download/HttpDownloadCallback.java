/*
 * Receives the download engine's events for one HTTP attempt and turns them into task
 * notifications and CDN download logs. HttpDownloadTask.startDownload fills its notification,
 * fileName (the possibly CDN-rewritten URL), task, strategy list and request. Logging runs only
 * when the task has CDN strategies: onFileSaved starts a fresh log, the later callbacks update it,
 * and recordLog sends each snapshot. onSuccess and onFailure end in task.finishDownload, except
 * that a failure with the network up and another CDN left restarts on that CDN.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.NetworkUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;

import java.net.ProtocolException;
import java.util.List;

import app.download2.ApiException;
import app.download2.DownloadTaskState;
import app.files.DownloadFile;
import app.log.AppLog;

public final class HttpDownloadCallback extends DownloadTaskState {
    public HttpDownloadTask task;
    public List<CdnStrategy> cdnStrategies;

    public final void onSuccess(String filePath) {
        List<CdnStrategy> strategies = cdnStrategies;
        if (!CollectionUtils.isEmptyList(strategies)) {
            //如果开启优化下载
            log.DownloadEnd = System.currentTimeMillis();
            log.ResultMsg = "";
            log.Result = 1;
            if (task.parameter.getUrls() == null || TextUtils.isEmpty(log.DownloadUrl)) {

            } else {
                String downloadUrl = log.DownloadUrl;
                String firstUrl = task.parameter.getUrls()[0];
                log.isPost = !(downloadUrl != null && firstUrl != null ? downloadUrl.equals(firstUrl) : false);
            }
            log.LastDownloadUrl = strategies.get(0).getDomain();
            log.downloadState = DownloadState.DOWN_STATE_FINISH;
            // Each strategy whose domain prefixes the logged URL counts one more finished
            // download.
            for (CdnStrategy strategy : strategies) {
                if (log.DownloadUrl.startsWith(strategy.getDomain())) {
                    strategy.accumulateFinishCount();
                }
            }
            recordLog(log);
        }
        // Passing the expected MD5 makes finishDownload verify the saved file before renaming it.
        task.finishDownload(notification,notification.getUrl(), filePath,notification.getMd5());
    }

    public final void onFailure(Exception ex) {
        String exceptionClassName = ex.getMessage();
        List<CdnStrategy> strategies = cdnStrategies;
        if (!CollectionUtils.isEmptyList(strategies)) {
            //如果开启优化下载
            log.DownloadEnd = System.currentTimeMillis();
            log.ResultMsg = exceptionClassName;
            log.Result = 0;
            if (ex instanceof ApiException) {
                ApiException apiException = (ApiException) ex;
                log.ResultCode = apiException.getCode();
            }
            log.downloadState = DownloadState.DOWN_STATE_FINISH;
            recordLog(log);
        }
        // fileName holds the URL this attempt requested. A retry passes this rewritten URL, and
        // startDownload replaces its host again with the next CDN's domain.
        String oldUrl = fileName;
        DownloadNotification notification = this.notification;
        HttpDownloadTask task = this.task;
        boolean isShowProgress = notification.isShowProgress();
        DownloadFile.fileNameFromUrl(oldUrl);

        // A ProtocolException with the network up retries on the next CDN while one remains.
        if (ex instanceof ProtocolException && NetworkUtils.isNetworkAvailable(AppContextProvider.getContext())
                && !CollectionUtils.isEmptyList(task.cdnStrategies)
                && task.cdnIndex + 1 < task.cdnStrategies.size()) {
            AppLog.debug("%s:Failed(ProtocolException)=>%s", "ADVHttp:Download", oldUrl);
            task.cdnIndex++;
            task.startDownload(task.parameter, oldUrl, isShowProgress);
        } else {
            // Any other failure with the network up also advances cdnIndex first. With 3 CDNs,
            // failing on index 2 makes it 3, which is not below 3, so the error is reported
            // instead.
            if (NetworkUtils.isNetworkAvailable(AppContextProvider.getContext())
                    && !CollectionUtils.isEmptyList(task.cdnStrategies)) {
                //切换到下一个CDN重试
                if (++task.cdnIndex < task.cdnStrategies.size()) {
                    task.startDownload(task.parameter, oldUrl, isShowProgress);
                    return;
                }
                notification.setIsfinish(false);
                notification.setErrorCode(30002);
                notification.setErrorText(ex.getMessage());
                notification.setHasError(true);
            } else {
                notification.setIsfinish(false);
                notification.setErrorCode(30002);
                notification.setErrorText(ex.getMessage());
                notification.setHasError(true);
            }
            DownloadNotification failed = this.notification;
            failed.setErrorCode(30002);
            failed.setErrorText(exceptionClassName);
            failed.setHasError(true);
            // The error flag makes finishDownload skip both the MD5 check and the rename and count
            // this URL as an error.
            task.finishDownload(failed, failed.getUrl(), null, null);
        }
    }

    public final void onProgress(int retryCount, double downloadSpeed, long downloadBytes) {
        DownloadLog log_temp = log;
        // isUpdateData marks a byte count equal to the log's FileSize. Such a call always passes
        // the check below and forces a log record.
        boolean isUpdateData = log_temp != null && (log_temp.FileSize == downloadBytes);
        if (this.retryCount != retryCount || isUpdateData) {
            DownloadNotification notification = this.notification;
            // cancelled carries the show-progress flag from startDownload, so progress reaches the
            // listener only when that flag was true.
            boolean isShowProgress = this.cancelled;
            HttpDownloadTask task = this.task;

            if (notification != null) {
                // The first argument is used as a percentage: 150 is reported as progress 100 but
                // current size 150, against a total of 100.
                notification.setProgress(Math.min(100, retryCount));
                notification.setCurrentSize(retryCount);
                notification.setTotalSize(100);
                notification.setState("PROGRESS");

                if (isShowProgress) {
                    if (task.listener != null) {
                        try {
                            ((DownloadListener) task.listener).onUpdate(task, notification);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }

            // downloadedBytes holds the time of the last record here. A record is made when the
            // value is a multiple of 5, when more than 2000 ms have passed, or when the file is
            // complete. For example, 10 is recorded at once, while 11 is recorded only after two
            // seconds.
            boolean isRecord = retryCount % 5 == 0 ||  System.currentTimeMillis() - downloadedBytes > 2000 || isUpdateData;
            if (CollectionUtils.isEmptyList(cdnStrategies)) {
                //如果未开启优化下载
            } else {
                if (isRecord) {
                    downloadedBytes = System.currentTimeMillis();
                    log.DownloadSpeed = (long) downloadSpeed;
                    log.DownloadSize = downloadBytes;
                    log.DownloadEnd = System.currentTimeMillis();
                    log.downloadState = DownloadState.DOWN_STATE_UPDATE;
                    recordLog(log);
                }

            }
        }
        this.retryCount = retryCount;
    }

    public final void onFileSaved(String filePath) {
        List<CdnStrategy> strategies = cdnStrategies;
        if (CollectionUtils.isEmptyList(strategies)) {
            //如果未开启优化下载
        } else {
            DownloadNotification notification = this.notification;
            DownloadLog newLog;
            // Holding the DownloadTaskState class lock through a 20 ms pause serialises log
            // creation across all callbacks.
            synchronized (DownloadTaskState.class) {
                DataUtils.sleepQuietly(20);
                newLog = new DownloadLog();
                newLog.ResCode = notification.getUserState();
                // onSuccess later matches this URL against CDN domains and the parameter's first
                // URL.
                newLog.DownloadUrl = fileName;
                notification.getTargetPath();
            }
            log = newLog;
            log.FilePath = filePath;
            recordLog(log);
        }
    }

    /**
     * Each record is a fresh notification from the task, relabelled STATE_RECORD;
     * DownloadScheduler.onUpdate sends a copy to the device's sender.
     */
    public final void recordLog(DownloadLog downloadState) {
        List<CdnStrategy> strategies = cdnStrategies;
        if (!CollectionUtils.isEmptyList(strategies)) {
            String oldUrl = fileName;
            HttpDownloadTask task = this.task;
            DownloadNotification notification = task.createNotification(oldUrl);
            notification.setState("STATE_RECORD");
            notification.setDownloadLog(downloadState);

            if (task.listener != null) {
                try {
                    ((DownloadListener) task.listener).onUpdate(task, notification);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        }
    }
}
