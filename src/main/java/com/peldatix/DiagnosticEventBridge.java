package com.peldatix;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.localvin.VinMarker;
import com.draronex.appcore.localvin.VinUploadListener;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.download.HttpDownloadTask;
import com.draronex.diagnostic.framework.LockedValue;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

import app.screenshot.ScreenshotBridge;
import bluetooth.BluetoothBridge;
import download.service.DownloadCallbackBinder;
import wifi.WifiListener;

/**
 * The plugin's listener: what AppCore, the workers and the handlers report reaches the web UI
 * here, as JSON events on the kept event callback of the plugin. It is the listener of the Wi-Fi
 * and Bluetooth workers, of the VIN upload and install, of the screenshot export and of the
 * plugin's download client.
 */
public class DiagnosticEventBridge implements VinUploadListener, VinMarker, ScreenshotBridge, WifiListener, BluetoothBridge,
        DownloadCallbackBinder {

    /** Carries the result code of the UI download from onFinish to UpdateInstallTask. */
    public static LockedValue downloadUiSyncObject = new LockedValue();

    public CordovaInterface cordovaInterface;
    public DiagnosticApplicationPlugin applicationPlugin;
    public AppCore appContext;
    public CallbackContext callbackContext;
    public HttpDownloadTask downloadTask;

    public DiagnosticEventBridge(DiagnosticApplicationPlugin plugin, CordovaInterface cordova, AppCore appContext) {
        this.applicationPlugin = plugin;
        this.cordovaInterface = cordova;
        this.appContext = appContext;
    }

    /** Sends one JSON event to the UI on the event callback; the callback is kept. */
    public void sendToJs(String json) {
        CallbackContext context = this.callbackContext;
        if (context == null && applicationPlugin != null) {
            context = applicationPlugin.getEventCallbackContext();
        }
        if (context == null) {
            Log.d("DiagnosticEventBridge", "no event callback, dropped: " + json);
            return;
        }
        applicationPlugin.retResult(context, json, true);
    }

    public void dispatchEvent(String json) {
        sendToJs(json);
    }

    private void send(String code, String from, Object data) {
        JavascriptEvent<Object> event = new JavascriptEvent<>(code, from, data);
        sendToJs(event.toString());
    }

    /** A message of the running diagnosis package. */
    public void onMessage(DiagnosticMessage message) {
        send(JavascriptEvents.EVENT_DIAGNOSTIC_DATA, "DiagnosticRunner", JSON.parse(message.tojson()));
    }

    public void onBondStateChanged(boolean bonded) {
        send(JavascriptEvents.EVENT_BLUETOOTH_STATE, "bindBluetoothDevice", bonded);
    }

    @Override
    public void sendPrintPdfSuccess(String path) {
        JSONObject data = new JSONObject();
        data.put("state", true);
        data.put("path", path);
        send(JavascriptEvents.EVENT_PRINT_PDF_RESULT, "printPdf", data);
    }

    @Override
    public void sendPrintPdfFailed() {
        JSONObject data = new JSONObject();
        data.put("state", false);
        send(JavascriptEvents.EVENT_PRINT_PDF_RESULT, "printPdf", data);
    }

    /** The local package list of the package cache, as its JSON. */
    public void sendLocalPackageList() {
        if (appContext == null || appContext.packageLoader == null) {
            return;
        }
        String json = appContext.packageLoader.toJson();
        send(JavascriptEvents.EVENT_LOCAL_PACKAGE_LIST, "LocalPackageCache", json == null ? null : JSON.parse(json));
    }

    public void onVciFirmwareUpgradeFinished(int errorCode) {
        JSONObject data = new JSONObject();
        data.put("state", "FINISH");
        data.put("errorCode", errorCode);
        send(JavascriptEvents.EVENT_VCI_FW_UPGRADE, "VCIFirmwareUpgrade", data);
    }

    public void onVinDatabaseInstalled(Exception error, int errorCode) {
        JSONObject data = new JSONObject();
        data.put("state", errorCode == 0);
        data.put("errorCode", errorCode);
        data.put("errorText", error == null ? null : error.getMessage());
        send(JavascriptEvents.EVENT_VIN_DATABASE_STATE, "VinDatabaseInstaller", data);
    }

    public void sendInstallResult(String text, int errorCode, String path, boolean state) {
        JSONObject data = new JSONObject();
        data.put("state", state);
        data.put("errorCode", errorCode);
        data.put("errorText", text);
        data.put("path", path);
        send(JavascriptEvents.EVENT_UI_INSTALL_RESULT, "UIPackageInstaller", data);
    }

    @Override
    public void setListener(HttpDownloadTask task) {
        this.downloadTask = task;
    }

    @Override
    public void onStart(DownloadTask task, DownloadNotification notification) {
        sendDownloadProgress(task, notification);
        passOn(task, notification);
    }

    @Override
    public void onUpdate(DownloadTask task, DownloadNotification notification) {
        sendDownloadProgress(task, notification);
        passOn(task, notification);
    }

    /** The UI package download wakes the waiting UpdateInstallTask with its result. */
    @Override
    public void onFinish(DownloadTask task, DownloadNotification notification) {
        sendDownloadProgress(task, notification);
        passOn(task, notification);
        if (task.parameter != null && "downloadAndInstallUI".equals(task.parameter.getServiceName())) {
            LockedValue sync = downloadUiSyncObject;
            sync.lock.lock();
            try {
                sync.value = task.errorCount > 0 || task.canceled ? 1 : 0;
                sync.condition.signalAll();
            } finally {
                sync.lock.unlock();
            }
        }
    }

    /** The core hands package and BraleVia downloads on to the updater and its task handler. */
    private void passOn(DownloadTask task, DownloadNotification notification) {
        if (appContext != null) {
            appContext.onDownloadNotification(task, notification);
        }
    }

    private void sendDownloadProgress(DownloadTask task, DownloadNotification notification) {
        if (notification == null || (task.parameter != null && !task.parameter.isShowProgress())) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("url", notification.getUrl());
        data.put("state", notification.getState());
        data.put("progress", notification.getProgress());
        data.put("currentSize", notification.getCurrentSize());
        data.put("totalSize", notification.getTotalSize());
        // an END tells a cancel and a failure from a success (the fields of UserDownloadState)
        data.put("canceled", notification.isCanceled());
        data.put("hasError", notification.isHasError());
        data.put("errorCode", notification.getErrorCode());
        data.put("errorText", notification.getErrorText());
        send(JavascriptEvents.EVENT_DOWNLOAD_PROGRESS_RESULT, "DownloadService", data);
    }
}
