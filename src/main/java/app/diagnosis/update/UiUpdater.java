/*
 * Installs the UI package described by a UiUpdateInfo into uiDir and reports through a
 * ProgressHandler. update picks a route from the info's state: extract a bundled asset, use an
 * archive already on disk, or download one with resume support. The first two routes unzip
 * directly, while the download route unzips from OnlineUiDownloadCallback. Unzip completion and
 * failure are handled by UiInstallTask, which reads uiDir, tempDir and settings from this object.
 */
package app.diagnosis.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.settings.AppState;

import animation.StartPage;
import app.download2.ApiException;
import app.download2.HttpClientHolder;
import app.download2.OkHttpDownloader;
import app.files.FileUtils;
import app.files.ZipUtils;
import app.log.DebugLogSetup;
import startup.ProgressHandler;
import R.StringHelper;
import app.ui.install.UiInstallTask;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;

public final class UiUpdater {
    public static final String tag = StartPage.class.getSimpleName();
    /**
     * Returns the first root asset whose name starts with embededui as a state-1 update. Returns
     * null when the asset list is empty, nothing matches or listing fails.
     */
    public static UiUpdateInfo getEmbeddedUi() {
        try {
            Context context = AppContextProvider.getContext();
            AssetManager assetManager = context.getAssets();
            String[] list = assetManager.list("");
            if (list == null || list.length == 0) {
                return null;
            }
            String[] array = list;
            int arrayLen = array.length;
            int i = 0;
            while (i < arrayLen) {
                String assetName = array[i];
                if (assetName.startsWith("embededui")) {
                    UiUpdateInfo result = new UiUpdateInfo();
                    result.state = 1;
                    result.name = assetName;
                    // The path stays null here; for state 1, update fills it by extracting the
                    // asset.
                    result.path = null;
                    return result;
                }
                i++;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public File uiDir;
    public File tempDir;
    public AppState settings;
    public final void update(UiUpdateInfo info, ProgressHandler callback) {
        if (info == null) {
            callback.onSuccess();
            return;
        }
        int state = info.state;
        if (state == 3) {
            callback.onSuccess();
            return;
        }
        Log.i(tag, "latest ui update required, " + info.name);
        // installState is state minus one. State 1 extracts the asset, state 2 unzips the archive
        // already at info.path and state 4 downloads. Any other value returns without calling the
        // handler, and state 0 throws from IntCodes.minusOne.
        int installState = IntCodes.minusOne(state);
        File uiBaseDir = this.uiDir;
        String absolutePath;
        StringBuilder pathBuilder;
        if (installState != 0) {
            if (installState != 1) {
                if (installState != 3) {
                    return;
                }
                pathBuilder = new StringBuilder();
                absolutePath = uiBaseDir.getAbsolutePath();
                // Adds a slash only when uiDir's path lacks one; for example, /x/ui and ui.zip
                // give /x/ui/ui.zip.
                String separator = absolutePath.endsWith("/") ? "" : "/";
                String fullPath = pathBuilder.append(absolutePath).append(separator).append(info.name).toString();
                String tempPath = StringHelper.concat(fullPath, ".temp");
                int defaultFlag = OkHttpDownloader.defaultFlag;
                OkHttpDownloader downloader = HttpClientHolder.httpHelper;
                OnlineUiDownloadCallback onlineUiDownloadCallback = new OnlineUiDownloadCallback(this, info, fullPath, callback);
                // Returns at once; the download carries on through the callback, which unzips on
                // success.
                downloadOnlineUi(downloader, tempPath, info, onlineUiDownloadCallback);
                return;
            }
        } else {
            // Replaces info.path with the location returned by extracting the named asset into
            // uiDir.
            info.path = FileUtils.extractAsset(AppContextProvider.getContext(), info.name, uiBaseDir.getAbsolutePath());
        }
        File tempDir = this.tempDir;
        // The temp directory is prepared before unzipping, and UiInstallTask deletes it
        // afterwards.
        FileUtils.createFileWithParents(tempDir);
        File uiDir = this.uiDir;
        String extractDir = uiDir.getAbsolutePath();
        ZipUtils.unzipFile(info.path, extractDir, new UiInstallTask(this, callback, 0, info, 1));
    }

    /**
     * Downloads info.path, treated as a URL, into tempPath, resuming from whatever bytes that file
     * already holds.
     */
    private static void downloadOnlineUi(OkHttpDownloader downloader, String tempPath, UiUpdateInfo info, OnlineUiDownloadCallback callback) {
        String downloadUrl = info.path;
        downloader.getClass();
        try {
            java.io.File file = new java.io.File(tempPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            long localSize = file.length();
            long remoteSize = downloader.fetchContentLength(downloadUrl);
            // A zero remote length is reported as an error rather than as an empty success.
            if (remoteSize == 0) {
                callback.onError(new ApiException("content length is zero."));
                return;
            }
            // Matching sizes mean the file is already complete, so it is passed on without a
            // request; for example, 1000 local and 1000 remote.
            if (remoteSize == localSize) {
                callback.onSuccess(tempPath);
                return;
            }
            // resume from the bytes already on disk
            Request request = new Request.Builder().url(downloadUrl).addHeader("RANGE", "bytes=" + localSize + "-").build();
            Log.d("Download", "download  range " + localSize);
            DebugLogSetup.debugWriter.getClass();
            Log.d("OkHttpUtil", "request:" + downloadUrl);
            Call newCall = downloader.client.newCall(request);
            long startPosition = localSize;
            // For example, 400 bytes on disk and 1000 remote sends bytes=400- and continues
            // writing from offset 400.
            OkHttpDownloader.downloadRange(newCall, file, startPosition, remoteSize, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }
}
