package com.draronex.appcore.bralevia;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import app.files.FileUtils;

import java.util.ArrayList;

/**
 * Transfers of the BraleVia cloud file store. A file is downloaded through the app's download
 * service from <CloudBraleViaBaseUri>/<bucket>/<key>; the notifications of that download (service
 * name SERVICE_NAME) are handed to onDownloadNotified, which passes them on to the listeners.
 */
public final class BraleViaTaskHandler {
    public static final String SERVICE_NAME = "downloadBraleViaFile";

    public final AppCore appCore;
    public final ArrayList<BraleViaListener> listeners = new ArrayList<>();

    public BraleViaTaskHandler(AppCore appCore) {
        this.appCore = appCore;
    }

    public final void addListener(BraleViaListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public final void removeListener(BraleViaListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Queues the download; false when the request is incomplete or the download service refuses it.
     */
    public final boolean downloadFile(DownloadRequest request) {
        if (request == null || TextUtils.isEmpty(request.key) || TextUtils.isEmpty(request.targetDir)) {
            return false;
        }
        String baseUri = appCore.settings.state.productInfo.getModelProfile().getCloudBraleViaBaseUri();
        if (TextUtils.isEmpty(baseUri) || appCore.downloadServiceClient == null) {
            return false;
        }
        if (!baseUri.endsWith("/")) {
            baseUri = baseUri + "/";
        }
        String key = request.key.startsWith("/") ? request.key.substring(1) : request.key;
        DownloadParameter parameter = new DownloadParameter();
        parameter.setServiceName(SERVICE_NAME);
        parameter.setUrls(new String[]{baseUri + request.bucket + "/" + key});
        parameter.setTargetDir(request.targetDir);
        parameter.setShowProgress(request.showProgress);
        parameter.setUserState(request.key);
        FileUtils.ensureDirectory(request.targetDir);
        try {
            return appCore.downloadServiceClient.enqueue(parameter);
        } catch (Exception e) {
            Log.e("BraleVia", "download request failed", e);
            return false;
        }
    }

    public final void onDownloadNotified(DownloadTask task, DownloadNotification notification) {
        ArrayList<BraleViaListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (BraleViaListener listener : copy) {
            try {
                listener.onDownloadNotified(task, notification);
            } catch (Exception e) {
                Log.e("BraleVia", "listener failed", e);
            }
        }
    }
}
