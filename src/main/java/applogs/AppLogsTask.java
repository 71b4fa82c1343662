/*
 * Runs one step of the app log pipeline, chosen by the type given to the constructor. Type 0 packs
 * and compresses the current logs. Type 1 starts an upload (type 2) and a capture (type 3) at the
 * same time on the shared executor. Type 2 uploads the archived .zip logs, and any other type
 * streams this process's logcat output into a new log file. Upload and capture both work through
 * the shared AppLogsCollector, which holds the log file, its writer and the error log store that
 * marks crash logs.
 */
package applogs;

import app.diagnosis.storage.AppLogPaths;
import app.diagnostics.DiagnosticsUploader;
import app.files.FileUtils;
import app.plugin.SessionManager;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.log.AppLogs;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.ExecutorHolder;
import com.draronex.diagnostic.framework.FileCache2;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;

import diag.firmware.FirmwareInfoProvider;

import R.StringHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;

public final class AppLogsTask implements Runnable {
    /**
     * Selects the branch that run takes; every value other than 0, 1 and 2 means log capture.
     */
    public final int type;
    public final AppLogsCollector collector;

    public AppLogsTask(AppLogsCollector logsCollector, int type) {
        this.type = type;
        this.collector = logsCollector;
    }

    @Override
    public final void run() {
        // Number of network checks allowed before the upload gives up.
        int retries = 3;
        AppLogsCollector collector = this.collector;
        switch (type) {
            case 0:
                collector.packAndCompressLogs();
                return;
            case 1:
                // The two tasks run independently, so the upload of older archives does not wait
                // for the capture, which blocks on logcat output.
                CompletableFuture.runAsync(new AppLogsTask(collector, 2), ExecutorHolder.EXECUTOR);
                CompletableFuture.runAsync(new AppLogsTask(collector, 3), ExecutorHolder.EXECUTOR);
                return;
            case 2: {
                Log.i("ALC", "upload app logs start...");
                // Mode 1 of the filter lists only .zip archives and deletes the expired ones while
                // listing.
                File[] files = new File(AppLogPaths.appLogsDir(collector)).listFiles(new AppLogsFileFilter(collector, 1));
                if (!CollectionUtils.isEmptyArray(files)) {
                    Log.i("ALC", "upload app logs count: " + files.length);
                    // Oldest archive first, by last-modified time.
                    Arrays.sort(files, Comparator.comparingLong(new LastModifiedFunction()));
                    // With retries at 3, the network is checked at most three times with two
                    // 5-second sleeps between checks, about 10 seconds in all. If it is still
                    // unavailable, the whole upload is abandoned without sending any file.
                    while (!collector.appInstance.settings.networkMonitor.available) {
                        Log.i("ALC", "upload app logs end. No network =>" + retries);
                        if (--retries <= 0) {
                            return;
                        }
                        DataUtils.sleepQuietly(5000);
                    }
                    Log.i("ALC", "upload app logs start...");
                    nextFile:
                    for (File file : files) {
                        // On a device that is not activated, every file is skipped, logged as a
                        // failure and left on disk.
                        if (DeviceCompat.isActivated(collector)) {
                            // wait until a session is available
                            while (true) {
                                AppCore appCore = collector.appInstance;
                                if (appCore != null) {
                                    SessionManager sessionManager = appCore.session;
                                    if (sessionManager != null && sessionManager.hasValidSession()) {
                                        String serial = DeviceCompat.getSerialNo(collector);
                                        // An empty returned path means the upload failed, and then
                                        // no record is submitted.
                                        String remotePath = DiagnosticsUploader.upload("AppLog", file.getPath());
                                        // The firmware version is an empty string when no firmware
                                        // info is available.
                                        String firmwareVersion = FirmwareInfoProvider.getFirmwareInfo() != null
                                                ? FirmwareInfoProvider.getFirmwareInfo().get("firmwareVersion").toString() : "";
                                        if (!TextUtils.isEmpty(remotePath)) {
                                            AppLogs logs = new AppLogs();
                                            String name = file.getName();
                                            // The serial is prefixed to the file name only once:
                                            // serial SN1 with file a.zip gives SN1a.zip, while a
                                            // file already named SN1a.zip keeps its name.
                                            if (!name.startsWith(serial)) {
                                                name = StringHelper.concat(serial, name);
                                            }
                                            logs.repGuid = name;
                                            FileCache2 errorLogStore = collector.errorLogStore;
                                            // An archive whose name is in the error log store is
                                            // reported at level 2 with both labels; every other
                                            // archive is reported at level 0 as Normal only.
                                            if (errorLogStore != null && errorLogStore.readObject(file.getName()) != null) {
                                                logs.logLevel = 2;
                                                logs.label = new String[]{"Normal", "Crash"};
                                            } else {
                                                logs.logLevel = 0;
                                                logs.label = new String[]{"Normal"};
                                            }
                                            // Language and UI version stay unset when the profile
                                            // or the relevant part of it is missing.
                                            ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(collector, false);
                                            if (profile != null) {
                                                if (profile.getUserProfile() != null) {
                                                    logs.lang = profile.getUserProfile().getCulture();
                                                }
                                                if (profile.getUiPackage() != null) {
                                                    logs.uiVersion = profile.getUiPackage().getVersionName();
                                                }
                                            }
                                            logs.firmwareVersion = firmwareVersion;
                                            logs.generateTime = file.lastModified();
                                            logs.fileSize = file.length();
                                            logs.filePath = remotePath;
                                            CallServiceParameter parameter = new CallServiceParameter();
                                            parameter.CultureInfo = logs.lang;
                                            parameter.SessionID = collector.appInstance.session.getSessionId();
                                            // The whole record is serialised to JSON with fastjson
                                            // and sent as the request content, with the session id
                                            // from the session checked above.
                                            parameter.Content = JSON.toJSONString(logs);
                                            OperatingResult result = new NetPadCloudAuthService(AppCore.instance.settings.state.productInfo
                                                    .getModelProfile().getCloudPadServiceUri()).submitAppLogs(parameter);
                                            // Success requires both the outer result and the
                                            // OperatingResult held in its Result field to report
                                            // success.
                                            if (result != null && result.isSuccess()) {
                                                Object inner = result.Result;
                                                if (inner != null && ((OperatingResult) inner).isSuccess()) {
                                                    FileCache2 store = collector.errorLogStore;
                                                    if (store != null && store.readObject(file.getName()) != null) {
                                                        collector.errorLogStore.delete2(file.getName());
                                                    }
                                                    // The crash record is dropped and the archive
                                                    // deleted only after a confirmed submission, so a
                                                    // failed attempt leaves both in place for a later
                                                    // run.
                                                    FileUtils.deleteFile(file.getPath());
                                                    Log.i("ALC", "upload app logs success =>" + file.getName());
                                                    continue nextFile;
                                                }
                                            }
                                        }
                                        // Reached when the upload or the submission failed. It
                                        // leaves the wait loop so the file is logged as failed and
                                        // the next file is tried.
                                        break;
                                    }
                                }
                                Log.i("ALC", "upload app logs error.(No session): ");
                                DataUtils.sleepQuietly(5000);
                            }
                        } else {
                            Log.i("ALC", "upload app logs skip.(Not activated): ");
                        }
                        Log.i("ALC", "upload app logs fail =>" + file.getName());
                    }
                    Log.i("ALC", "upload app logs end...");
                    return;
                }
                Log.i("ALC", "upload app logs count...0");
                return;
            }
            default: {
                InputStreamReader reader = null;
                FileWriter writer = null;
                BufferedReader bufferedReader = null;
                Process process = null;
                try {
                    Log.i("ALC", "collect app logs start...");
                    // The writer is installed on the collector before the first writeLine call. It
                    // opens the file in append mode, so an existing file is extended rather than
                    // truncated.
                    File file = collector.createLogFile();
                    writer = new FileWriter(file, true);
                    collector.logWriter = new BufferedWriter(writer);
                    collector.writeLine(collector.buildLogHeader());
                    DeviceCompat.getDeviceMode(AppContextProvider.getContext());
                    collector.writeLine(AppLogsCollector.getDeviceInfo());
                    // Streams logcat in time format, limited to this process's id. The command
                    // keeps running, so readLine blocks until new output arrives or the stream
                    // closes.
                    process = Runtime.getRuntime()
                            .exec(new String[]{"logcat", "-v", "time",
                            "--pid=" + android.os.Process.myPid()});
                    reader = new InputStreamReader(process.getInputStream());
                    bufferedReader = new BufferedReader(reader, 1024);
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        if (TextUtils.isEmpty(line)) {
                            continue;
                        }
                        // keep appending until the file reaches 300 MB
                        if (file.exists() && file.isFile() && file.length() < 314572800L) {
                            collector.writeLine(line);
                            continue;
                        }
                        collector.packAndCompressLogs();
                        break;
                    }
                } catch (IOException e) {
                    // Only IOException is caught. Any other exception leaves run, but the finally
                    // block still closes the streams and destroys the logcat process.
                    Log.i("ALC", "collect app logs error: " + e.getMessage());
                } finally {
                    FileUtils.closeQuietly(reader);
                    FileUtils.closeQuietly(bufferedReader);
                    FileUtils.closeQuietly(collector.logWriter);
                    FileUtils.closeQuietly(writer);
                    // Ends the logcat child process so it does not outlive this task.
                    if (process != null) {
                        process.destroy();
                    }
                }
                return;
            }
        }
    }
}
