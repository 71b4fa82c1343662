/*
 * Receives the outcome of an online UI archive download started by UiUpdater. On success it moves
 * the temp download to its final name, records that path in the update info and unzips it into the
 * updater's UI directory. Completion of the unzip is then handled by UiInstallTask. Errors go
 * straight to the progress handler's failure callback.
 */
package app.diagnosis.update;

import android.util.Log;

import app.download2.DownloadTaskState;
import app.files.FileUtils;
import app.files.ZipUtils;
import startup.ProgressHandler;
import app.ui.install.UiInstallTask;

import java.io.File;

public final class OnlineUiDownloadCallback extends DownloadTaskState {
    public final UiUpdater updater;
    public final UiUpdateInfo info;
    public final String fileName2;
    public final ProgressHandler callback;

    public final void onError(Exception error) {
        String tag = UiUpdater.tag;
        UiUpdateInfo updateInfo = this.info;
        Log.i(tag, "online ui download error. " + updateInfo.name + ", " + error.getMessage());
        ProgressHandler progressHandler = this.callback;
        progressHandler.onFailure();
    }

    public final void onSuccess(String downloadedPath) {
        String tag = UiUpdater.tag;
        UiUpdateInfo updateInfo = this.info;
        Log.i(tag, "online ui download completed. " + updateInfo.name);
        String target = this.fileName2;
        // After this, info.path points at the archive, which UiInstallTask deletes after unzipping
        // or renames aside on failure.
        FileUtils.renameViaTemp(downloadedPath, target);
        updateInfo.path = target;
        ProgressHandler progressHandler = this.callback;
        UiUpdater uiUpdater = this.updater;
        File tempDir = uiUpdater.tempDir;
        FileUtils.createFileWithParents(tempDir);
        File unzippedDir = uiUpdater.uiDir;
        String outputPath = unzippedDir.getAbsolutePath();
        // Passes 50 as the progress code, whereas the local install routes in UiUpdater pass 0.
        ZipUtils.unzipFile(target, outputPath, new UiInstallTask(uiUpdater, progressHandler, 50, updateInfo, 1));
    }

    // download covers the first half of the overall progress
    public final void onProgress(int percent, double speed, long bytesDownloaded) {
        // Integer division, so 80 percent reports 40 and 99 reports 49.
        this.callback.onProgress(percent / 2);
    }

    public OnlineUiDownloadCallback(UiUpdater updater, UiUpdateInfo info, String fileName2, ProgressHandler callback) {
        super();
        this.updater = updater;
        this.info = info;
        this.fileName2 = fileName2;
        this.callback = callback;
    }
}
