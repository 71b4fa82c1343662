package com.draronex.appcore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

import java.util.Date;
import java.util.Map;

/**
 * Works off the download notifications that DiagnosticPackageUpdater.onDownloadNotification
 * queued, for as long as the updater's run lasts: PROGRESS updates the package's state, END
 * either installs the downloaded file or ends the package with the download's error code.
 */
public final class DownloadNotificationRunnable implements Runnable {
    public final DiagnosticPackageUpdater updater;

    public DownloadNotificationRunnable(DiagnosticPackageUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        while (updater.notifyThreadStarted.get()) {
            DownloadNotification info = (DownloadNotification) updater.notificationHandler.pending.poll();
            if (info == null) {
                DataUtils.sleepQuietly(100);
                continue;
            }
            try {
                handle(info);
            } catch (Exception exception) {
                Log.e("DiagPackUpdManager", "download notification failed", exception);
            }
        }
    }

    public final void handle(DownloadNotification info) {
        Map states = updater.remoteStates;
        String codeNo = info.getUserState();
        if (states == null || TextUtils.isEmpty(codeNo)) {
            return;
        }
        RemotePackageState state = (RemotePackageState) states.get(codeNo);
        if (state == null) {
            return;
        }

        if ("PROGRESS".equals(info.getState())) {
            if (TextUtils.isEmpty(state.startTime)) {
                state.startTime = updater.dateFormat.format(new Date());
            }
            state.setState((byte) 1);
            state.setProgress(info.getProgress());
            updater.stateQueue.enqueue(state);
        } else if ("END".equals(info.getState())) {
            state.endTime = updater.dateFormat.format(new Date());
            if (info.isHasError() || info.isCanceled()) {
                state.setState((byte) 4);
                state.setErrorCode(info.getErrorCode());
                state.setErrorText(info.getErrorText());
                updater.onStateProcessed(state);
            } else {
                if (info.isPartialUpdate()) {
                    state.partialUpdate = true;
                    state.partialFilePath = info.getTargetPath();
                    state.partialUrl = info.getUrl();
                    state.originVersion = info.getOriginVersion();
                }
                updater.stateQueue.enqueue(state);
                updater.installPackage(state);
            }
        }
    }
}
