package com.draronex.appcore.bralevia;

import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Results of the BraleVia cloud file store (ECU data files), reported by BraleViaTaskHandler.
 */
public interface BraleViaListener {

    void onAutoCheckPackageResult(StateResult result);

    /** A download started by BraleViaTaskHandler.downloadFile moved on (START, PROGRESS, END). */
    void onDownloadNotified(DownloadTask task, DownloadNotification notification);

    void onCheckResult(StateResult result);

    void onUploadResult(StateResult result);

    void onLocalFilesResult(StateResult result);

    void onQcFileListResult(OperatingResult result);

    void onFileListResult(StateResult result);
}
