/*
 * Downloads an app package from a URL and installs it, either right after the download or later
 * from a persisted cache, and reports each stage to one listener as an AppDownloadAndInstallState.
 * Public requests are turned into messages on the schedule handler and handled in handleMessage,
 * while download progress and package events arrive through the download-task and app-manager
 * callbacks. All of these paths share the currentTasks map, keyed by URL, which holds each
 * download or install that is still in progress. currentInstallApp marks the one install whose
 * package event is awaited. start must run before installs so that package events reach
 * onAppStateChanged.
 */
package com.draronex.appcore.app;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.app.AppManager;
import com.draronex.diagnostic.fwcom.app.AppState;
import com.draronex.diagnostic.fwcom.app.IAppManagerListener;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.HashMap;
import java.util.List;

public class AppDownloadAndInstaller extends ScheduleMachine implements IDownloadTaskListener, IAppManagerListener {
      /**
       * Message codes used by the public request methods and dispatched in handleMessage.
       */
      private static final int MSG_DOWNLOAD = 0;
      private static final int MSG_INSTALL = 1;
      private static final int MSG_APK_PREPARED = 2;

      private Context context;
      private DownloadTaskManager downloadTaskManager;
      private IAppDownloadAndInstallListener listener;
      /**
       * Keyed by the download URL: an entry is added when a download is queued and removed when it
       * fails, is cancelled, or its install ends.
       */
      private HashMap<String,DownloadAndInstallParameter> currentTasks;
      private AppInstallCache installCache;
      /**
       * Set by doInstall and cleared once the install fails or a package event confirms it.
       */
      private DownloadAndInstallParameter currentInstallApp;
      private AppManager appManager;

    public AppDownloadAndInstaller(Context context, AppManager appManager, IAppDownloadAndInstallListener listener){
        super("App_D_I_$1");
        this.context = context;
        downloadTaskManager = new DownloadTaskManager(this);
        installCache = new  AppInstallCache(this.context);
        this.listener = listener;
        currentTasks = new HashMap<>();
        this.appManager = appManager;
    }
    /**
     * Only parameters marked to install automatically are accepted, so onDownloadCompleted will go
     * on to install them; anything else is ignored without notice.
     */
    public void downloadAndInstall(DownloadAndInstallParameter parameter){
        if(parameter == null)
            return;
        if(TextUtils.isEmpty(parameter.getUrl()))
            return;
        if(!parameter.isInstallAutomatically())
            return;
        download(parameter);
    }

    public void download(DownloadAndInstallParameter parameter){
        if(parameter == null)
            return;
        if(TextUtils.isEmpty(parameter.getUrl()))
            return;
        // A URL that already has a task is ignored, so the same package is not downloaded twice at
        // once.
        if(currentTasks.containsKey(parameter.getUrl()))
            return;
        try {
            Handler handler = getScheduleHandler();
            Message message = handler.obtainMessage(MSG_DOWNLOAD);
            message.obj = parameter;
            handler.sendMessage(message);
            // The task is recorded only after the message was sent, so a failed send leaves no
            // entry that would block a retry.
            currentTasks.put(parameter.getUrl(), parameter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With an empty URL an arbitrary pending task is chosen, because HashMap iteration order is
     * not defined. With nextTime set, the parameter is only flagged and persisted, for
     * checkDelayInstall to pick up later.
     */
    public void install(String url, boolean nextTime){
        DownloadAndInstallParameter parameter;
        if(TextUtils.isEmpty(url)){
            if(currentTasks.size() == 0){
                return;
            }
            parameter = currentTasks.get(currentTasks.keySet().iterator().next());
        }
        else {
            if(!currentTasks.containsKey(url))
                return;
            parameter = currentTasks.get(url);
        }
        if(parameter == null)
            return;
        if(nextTime) {
            parameter.setInstallNextTime(true);
            installCache.addItem(parameter);
        }
        else{
            try {
                Handler handler = getScheduleHandler();
                Message message = handler.obtainMessage(MSG_INSTALL);
                message.obj = parameter;
                handler.sendMessage(message);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first cached entry is checked. If its version is at or below the installed version
     * code (for example cached 12 against installed 12), the APK and the cache entry are dropped
     * and false is returned. Otherwise the entry is registered again as a task and reported as
     * prepared, and true means that report was queued.
     */
    public boolean checkDelayInstall(){
        List<DownloadAndInstallParameter> parameters = installCache.getAllItems();
        if(parameters == null || parameters.size() == 0)
            return false;
        DownloadAndInstallParameter parameter = parameters.get(0);
        if(parameter == null)
            return false;
        if(parameter.getVersion() <= AppUtils.getVersionCode(context)){
            FileUtils.delete(parameter.getLocalFile());
            installCache.removeItem(parameter.getUrl());
            if(currentTasks.containsKey(parameter.getUrl()))
                currentTasks.remove(parameter.getUrl());
            return false;
        }
        if(!currentTasks.containsKey(parameter.getUrl()))
            currentTasks.put(parameter.getUrl(),parameter);
        try {
            Handler handler = getScheduleHandler();
            Message message = handler.obtainMessage(MSG_APK_PREPARED);
            message.obj = parameter;
            handler.sendMessage(message);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void handleMessage(Message msg) {
        // Codes other than the three defined ones are ignored.
        switch (msg.what){
            case MSG_INSTALL:
                doInstall((DownloadAndInstallParameter) msg.obj);
                break;
            case MSG_DOWNLOAD:
                doDownload((DownloadAndInstallParameter) msg.obj);
                break;
            case MSG_APK_PREPARED:
                apkPrepared((DownloadAndInstallParameter) msg.obj);
        }
    }

    @Override
    public boolean start() {
        // The listener is added before the machine starts so that no package event is missed once
        // installs can run.
        appManager.addAppUpdaterListener(this);
        return super.start();
    }

    @Override
    public void stop() {
        appManager.removeAppUpdaterListener(this);
        super.stop();
    }

    /**
     * Builds the target path from the URL's file name, in the app's external Downloads directory.
     * The parameter's local file defaults to that path when none was given. If the task manager
     * refuses the task, a failed DOWNLOADED state with code 30102 is posted, and the URL is freed
     * for a retry.
     */
    private void doDownload(DownloadAndInstallParameter parameter){
        String downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String defaultFileName = TempFile.getUrlFileNameEx(parameter.getUrl());
        // A name containing ".tar" loses its last extension and gets ".apk", so "update.tar"
        // becomes "update.apk".
        defaultFileName = fixTarToApk(defaultFileName);
        String defaultSaveName = downloadDir + "/" + defaultFileName;

        DownloadParameter downloadParameter = new DownloadParameter();
        downloadParameter.setServiceName("UserDefined");
        downloadParameter.setTargetDir(downloadDir);
        downloadParameter.setUrls(new String[]{parameter.getUrl()});

        if(TextUtils.isEmpty(parameter.getLocalFile())) {
            parameter.setLocalFile(defaultSaveName);
        }
        if(!TextUtils.isEmpty(parameter.getMd5())){
            downloadParameter.setMd5s(new String[]{parameter.getMd5()});
        }
        if(!downloadTaskManager.addTask(downloadParameter)){
            AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
            state.setErrorCode(30102);
            state.setErrorText("add download task failed.");
            state.setPackageName(parameter.getPackageName());
            state.setCurrentSize(0);
            state.setState("DOWNLOADED");
            state.setSuccess(false);
            state.setTotalSize(0);
            state.setUrl(parameter.getUrl());
            postAppDownloadAndInstallStateChanged(state);
            state.recycle();
            currentTasks.remove(parameter.getUrl());
        }
    }

    /**
     * The cache entry is removed first, so a deferred install is not offered again once it is
     * attempted.
     */
    private void doInstall(DownloadAndInstallParameter parameter){
        int errCode;
        String text;
        currentInstallApp = parameter;
        installCache.removeItem(currentInstallApp.getUrl());

        // If the expected local file is missing, the file named after the URL in the Downloads
        // directory, without the tar-to-apk rename, is moved into place. If neither file exists,
        // the method returns without posting a state.
        if(!FileUtils.fileExists(parameter.getLocalFile())){
            String downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String defaultFileName = TempFile.getUrlFileNameEx(parameter.getUrl());
            String altFile = downloadDir + "/" + defaultFileName;
            if(!FileUtils.fileExists(altFile)){
                return;
            }
            else {
                FileUtils.renameFile(altFile, parameter.getLocalFile(),true);
                FileUtils.delete(altFile);
            }
        }
        // When installApp succeeds, nothing is posted here; the INSTALLED success comes later from
        // onAppStateChanged, which needs currentInstallApp still set.
        if(!appManager.installApp("file://" + parameter.getLocalFile())){
            errCode = 10130;
            text = "";
        }
        else {
            installCache.removeItem(currentInstallApp.getUrl());
            currentTasks.remove(currentInstallApp.getUrl());
            return;
        }

        // On failure a failed INSTALLED state with code 10130 is posted and all tracking of this
        // URL is cleared.
        AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
        state.setErrorCode(errCode);
        state.setErrorText(text);
        state.setPackageName(currentInstallApp.getPackageName());
        state.setCurrentSize(0);
        state.setState("INSTALLED");
        state.setSuccess(false);
        state.setTotalSize(0);
        state.setUrl(currentInstallApp.getUrl());
        postAppDownloadAndInstallStateChanged(state);
        state.recycle();
        installCache.removeItem(currentInstallApp.getUrl());
        currentTasks.remove(currentInstallApp.getUrl());
        currentInstallApp = null;
    }

    /**
     * Reports a cached APK as already downloaded, with sizes of zero since no transfer took place.
     */
    private void apkPrepared(DownloadAndInstallParameter parameter){
        int errCode = 0;
        String text = "";
        AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
        state.setErrorCode(errCode);
        state.setErrorText(text);
        state.setPackageName(parameter.getPackageName());
        state.setCurrentSize(0);
        state.setState("DOWNLOADED");
        state.setSuccess(true);
        state.setTotalSize(0);
        state.setUrl(parameter.getUrl());
        state.setMd5(parameter.getMd5());
        state.setDescription(parameter.getDescription());
        state.setPublishedTime(parameter.getPublishedTime());
        state.setVersion(parameter.getVersion());
        postAppDownloadAndInstallStateChanged(state);
        state.recycle();
    }

    private void postAppDownloadAndInstallStateChanged(AppDownloadAndInstallState state){
        if(listener != null){
            listener.onDownloadAndInstallAppStateChanged(state);
        }
    }

    /**
     * The check uses indexOf > 0, so a name that starts with ".tar" is left as it is. The cut is
     * at the last dot, so "app.tar.gz" becomes "app.tar.apk".
     */
    private String fixTarToApk(String fileName){
        if(fileName.toLowerCase().indexOf(".tar") > 0){
            String name = fileName.substring(0, fileName.lastIndexOf("."));
            name += ".apk";
            return name;
        }
        return fileName;
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification data) {

    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification data) {
        int errCode = 0;
        String text = "";
        // The task may be unknown for this URL; the package name then keeps the state's default
        // value.
        DownloadAndInstallParameter parameter = currentTasks.get(data.getUrl());
        AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
        state.setErrorCode(errCode);
        state.setErrorText(text);
        state.setPackageName(parameter != null ? parameter.getPackageName() : state.getPackageName());
        state.setCurrentSize(data.getCurrentSize());
        state.setState("DOWNLOADING");
        state.setSuccess(true);
        state.setTotalSize(data.getTotalSize());
        state.setUrl(data.getUrl());
        postAppDownloadAndInstallStateChanged(state);
        state.recycle();
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification data) {
        int errCode = data.getErrorCode();
        String text = data.getErrorText();
        DownloadAndInstallParameter parameter = currentTasks.get(data.getUrl());
        AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
        state.setErrorCode(errCode);
        state.setErrorText(text);
        state.setPackageName(parameter.getPackageName());
        state.setCurrentSize(data.getCurrentSize());
        state.setState("DOWNLOADED");
        // Success means neither cancelled nor failed; failed or cancelled URLs are then removed,
        // while successful ones stay tracked until the install ends.
        state.setSuccess(!(data.isCanceled() || data.isHasError()));
        state.setTotalSize(data.getTotalSize());
        state.setUrl(data.getUrl());
        state.setForced(parameter.isForced());
        state.setLocalFile(parameter.getLocalFile());
        state.setMd5(parameter.getMd5());
        state.setDescription(parameter.getDescription());
        state.setPublishedTime(parameter.getPublishedTime());
        state.setVersion(parameter.getVersion());
        postAppDownloadAndInstallStateChanged(state);
        state.recycle();
        if(data.isCanceled() || data.isHasError()){
            currentTasks.remove(data.getUrl());
        }

        // The install runs directly inside this callback instead of being queued as MSG_INSTALL.
        if(state.isSuccess() && parameter.isInstallAutomatically()){
            doInstall(parameter);
        }
    }

    @Override
    public void onDownloadTaskCompleted(DownloaderBase downloader) {

    }

    @Override
    public void onAppStateChanged(AppState state) {
        // Package events only count while an install started by doInstall is awaited. Any add,
        // change or replace event ends it: success is posted with the event's package name, then
        // the APK, cache entry and task are removed.
        if(currentInstallApp == null)
            return;
        switch (state.getState()){
            case "PACKAGE_ADDED":
            case "PACKAGE_CHANGED":
            case "PACKAGE_REPLACED":
                AppDownloadAndInstallState stateEx = AppDownloadAndInstallState.newInstance();
                stateEx.setErrorCode(0);
                stateEx.setErrorText("");
                stateEx.setPackageName(state.getPackageName());
                stateEx.setCurrentSize(0);
                stateEx.setState("INSTALLED");
                stateEx.setSuccess(true);
                stateEx.setTotalSize(0);
                stateEx.setUrl(currentInstallApp.getUrl());
                postAppDownloadAndInstallStateChanged(stateEx);
                stateEx.recycle();
                FileUtils.delete(currentInstallApp.getLocalFile());
                installCache.removeItem(currentInstallApp.getUrl());
                currentTasks.remove(currentInstallApp.getUrl());
                currentInstallApp = null;
                break;
            default:
                break;
        }
    }

    public Context getContext() {
        return context;
    }
}
