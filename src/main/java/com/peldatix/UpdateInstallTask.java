/*
 * Runs one UI package update. It queues a download of the URL taken from the update result into
 * the UI directory. It then waits on a shared lock and condition for the download's outcome, and,
 * when that outcome is not positive and autoInstall is set, installs the downloaded file. Each
 * outcome goes through the bridge's sendInstallResult only when its callbackContext is set: 10140
 * for a lock failure, 20006 for a download failure, 10141 for an install failure, and 0 with true
 * for success.
 */
package com.peldatix;

import app.diagnosis.storage.UiPaths;
import app.files.FileUtils;
import app.ota.OtaUpdateTask;

import com.orhanobut.logger.Logger;
import com.draronex.appcore.AppCore;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.LockedValue;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class UpdateInstallTask implements Runnable {
  // Update info
  public final StateResult updateInfo;
  // Auto install flag
  public final boolean autoInstall;
  // Reference to outer class
  public final DiagnosticEventBridge owner;

  public UpdateInstallTask(DiagnosticEventBridge eventBridge, StateResult updateInfo, boolean autoInstall) {
    this.owner = eventBridge;
    this.updateInfo = updateInfo;
    this.autoInstall = autoInstall;
  }

  @Override
  public final void run() {
    DiagnosticEventBridge eventBridge = this.owner;
    StateResult updateInfo = this.updateInfo;
    // Create download URLs from update info
    String[] downloadUrls = new String[1];
    // The cast requires updateInfo.data to be a UIVersionModel; any other type throws
    // ClassCastException out of run before anything is queued.
    downloadUrls[0] = ((UIVersionModel) updateInfo.data).url;
    String[] urls = downloadUrls;
    Logger.d(urls[0]);

    DownloadParameter downloadParameter = new DownloadParameter();
    // Show download progress
    downloadParameter.setShowProgress(true);
    // Service name of this download
    downloadParameter.setServiceName("downloadAndInstallUI");
    downloadParameter.setUrls(urls);
    downloadParameter.setTargetDir(
        UiPaths.uiDir(eventBridge.cordovaInterface.getContext()));
    // Ensure target directory exists
    FileUtils.ensureDirectory(downloadParameter.getTargetDir());
    // Wait 1.5 s before enqueueing
    DataUtils.sleepQuietly(1500);
    // Enqueue download task
    AppCore downloadQueue = eventBridge.appContext;
    downloadQueue.downloadServiceClient.enqueue(downloadParameter);
    // Check for errors
    int errorCode = 1;
    // errorCode starts at 1, which counts as failure, until the shared value replaces it.
    Logger.d(errorCode);
    try {
      LockedValue syncObject = DiagnosticEventBridge.downloadUiSyncObject;
      boolean lockAcquired = false;
      try {
        // lock() blocks until the lock is held, so lockAcquired stays false only when lock()
        // throws.
        syncObject.lock.lock();
        lockAcquired = true;
      } catch (Exception e) {
        syncObject.lock.unlock();
      }
      // Check if lock was acquired
      if (!lockAcquired) {
        // Without the lock no outcome can be awaited, so the queued download of the single URL is
        // cancelled.
        downloadQueue.downloadServiceClient.call("draronex.download.cancel", urls[0], "");
        if (eventBridge.callbackContext != null) {
          eventBridge.sendInstallResult("lock failed", 10140, downloadParameter.getTargetDir(), false);
        }
        Logger.d("return");
        return;

      }
      if (lockAcquired) {
        try {
          // await releases the lock while it waits and takes it back before returning. A signal,
          // the 120-second timeout and an interrupt all continue to the value read below.
          syncObject.condition.await(120000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Get error code from sync object
        syncObject = DiagnosticEventBridge.downloadUiSyncObject;
        if (syncObject != null) {
          // A null value counts as failure (1). For example, 0 leads to the install branch and 3
          // leads to the 20006 report.
          Integer errorObj = syncObject.value;
          if (errorObj != null) {
            errorCode = errorObj.intValue();
          } else {
            errorCode = 1;
          }
          Logger.d("unlock");
          try {
            syncObject.lock.unlock();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // Set error code to 1 if sync object is null
          errorCode = 1;
        }
      }
    } catch (Exception e) {
      // An exception here leaves errorCode at whatever value it held, which is 1 unless the shared
      // value was already read.
      Logger.d(e.getLocalizedMessage());
    }
    if (errorCode > 0) {
      if (eventBridge.callbackContext != null) {
        eventBridge.sendInstallResult("download failed", 20006, downloadParameter.getTargetDir(), false);
        Logger.d("processCheckUICompletedResult");
      }
    } else {
      // Download succeeded, check if auto install is needed
      if (this.autoInstall) {
        Logger.d("needInstall");
        try {
          OtaUpdateTask requestUtils = new OtaUpdateTask(eventBridge.cordovaInterface.getContext(), downloadQueue.settings.state.productInfo);
          // The file name is the last path segment of the URL, so a URL ending in /pkg.zip gives
          // targetDir/pkg.zip.
          String filePath = downloadParameter.getTargetDir() + "/" + new File(urls[0]).getName();
          // Checks the file up to three times, 500 ms apart, which is about 1.5 s of waiting at
          // most.
          int i = 3;
          // Wait for package file to be ready
          while (i > 0 && !FileUtils.isPathUsable(filePath)) {
            i--;
            try {
              Thread.sleep(500L);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }


          boolean installed = false;
          // When the file never becomes usable, no install is tried and installed stays false,
          // which is reported as 10141.
          if (FileUtils.isPathUsable(filePath)) {
            installed = requestUtils.installPackage(filePath);
            Logger.d("installState");
          }

          if (eventBridge.callbackContext != null) {
            Logger.d("eventCallbackContext != null");
            if (!installed) {
              eventBridge.sendInstallResult("install failed", 10141, downloadParameter.getTargetDir(), false);
            } else {
              eventBridge.sendInstallResult("install ok", 0, downloadParameter.getTargetDir(), true);
            }
          } else {
            Logger.d("eventCallbackContext == null");
          }
        } catch (Exception e) {
          // Any exception from the installer setup or the install is reported as an install
          // failure when a callback is present.
          Logger.d(e.getLocalizedMessage());
          if (eventBridge.callbackContext != null) {
            Logger.d(e.getLocalizedMessage());
            eventBridge.sendInstallResult("install failed", 10141, downloadParameter.getTargetDir(), false);
            return;
          }
        }
      }
    }
  }
}
