/*
 * Holds the state of one diagnostic session and the calls that reach the engine and the report
 * store. Controls for the engine go through sendControl, which needs initialized and uses
 * dummyClient. UI messages go through the shared message object and flushMessage, which drops them
 * once finished is set. The report helpers reach the recorder through reportDao.infoSetter:
 * prepareReportInfo starts it with client and package info, prepareTraceFile names the trace log
 * and starts link logging, and triggerUpload stops the recorder and schedules an upload.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.report.FileLineCache;
import com.draronex.appcore.report.ReportDao;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.report.ReportInfoSetter;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.AppState;
import com.draronex.settings.CloudEndpointConfig;
import com.draronex.settings.SettingsStore;

import app.backup.BackupWriter;
import app.comm.channel.UsbDeviceEx;
import app.comm.channel.VciManager;
import app.pelnezo.DavmClient;
import dummy.vmv1.DummyVmV1Callback;
import app.diag.LocalPackageCache;
import app.files.FileUtils;
import app.handler.CsvRecorder;
import app.log.AppLog;
import app.diagnosis.storage.ReportPaths;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import io.netty.util.ReferenceCounted;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosisController {
    public DiagnosticRunner runner;
    public long timestamp;
    public boolean initialized;
    public String packageName;
    public String packageVersion;
    public String lastLabel;
    public boolean idleFlag;
    public String reportDir;
    public String productJson;
    public Context context;
    public int mode;
    // The one buffer and parameter every reply to the engine is written into and sent with.
    public ByteBuf buffer = Unpooled.buffer(4096);
    public DiagnosticMessage message;
    public DAVMParameter parameter = DAVMParameter.newInstance();
    public ReportDao reportDao;
    public SettingsStore settings;
    public AppCore core;
    public DiagnosticPackageInfo packageInfo;
    public CsvRecorder csvRecorder;
    public DataStreamRecorder hexStore;
    public String statusText;
    public String infoText;
    public String packId;
    public DavmClient dummyClient;
    public String traceFilePath;
    public String resultText;
    public DTCMessage dtcMessage;
    public CDSMessage cdsMessage;
    public VersionMessage versionMessage;
    public UsbDeviceEx usbDevice;
    public VciManager vciManager;
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final ConcurrentHashMap cache = new ConcurrentHashMap();
    // Session state the runner sets before and during a run.
    public DiagnosticRunner owner;
    public AppCore listener;
    public String arg1;
    public String arg2;
    public String arg3;
    public String arg4;
    public String packageArg1;
    public String packageArg2;
    public long delayMillis;
    public String extraInfo;
    public String extraJson;
    public String extraArgs;
    public TextTriple hostInfo;
    public CodeText codeText;
    public ReferenceCounted refCounted;
    public Object pendingInfo;
    public final ArrayList<Object> pendingItems = new ArrayList<>();
    public Object transport;
    public Object serialDevice;
    public Object bleDevice;
    public boolean vciConnected;
    // Report state of the run.
    public boolean reportInProgress;
    public boolean modulesLoaded;
    public String selectedName;
    public DummyVmV1Callback reporter;

    /**
     * Removes modules with an empty name or failing data, editing the list in place; a null,
     * missing or empty list is left alone. validTds is true unless the profile culture is zh-CN,
     * where the endpoint config decides it.
     */
    public final void filterVehicleModules(ReportTempData data) {
        if (data == null) return;
        if (data.getVehicleModules() == null) return;
        if (data.getVehicleModules().size() <= 0) return;

        boolean validTds = true;
        if (settings.getUserProfile().getCulture().equalsIgnoreCase("zh-CN")) {
            validTds = CloudEndpointConfig.isTdsModelSupported();
        }

        Iterator iterator = data.getVehicleModules().listIterator();
        while (iterator.hasNext()) {
            ReportTempData.ReportVehicleModule module = (ReportTempData.ReportVehicleModule) iterator.next();
            if (module.isModuleNameEmpty() || !module.isModuleDataValid(validTds)) {
                iterator.remove();
            }
        }
    }

    /**
     * Throws NullPointerException whenever initialized is false, before dummyClient is touched. Every
     * control helper below inherits this.
     */
    public final void sendControl(String type, String data) {
        if (!this.initialized) {
            throw new NullPointerException();
        }
        DavmClient client = this.dummyClient;
        client.sendControl(type, data);
    }

    public final ByteBuf getBuffer() {
        return buffer;
    }

    /**
     * Returns null when any link from reportDao to the recorder's data is null, by catching the
     * NullPointerException rather than checking each step.
     */
    public final ReportTempData getReportData() {
        ReportTempData result = null;
        try {
            ReportInfoSetter reportInfoSetter = this.reportDao.infoSetter;
            ReportRecorder recorder = reportInfoSetter.recorder;
            ReportTempData tempData = recorder.reportData;
            result = tempData;
        } catch (NullPointerException e) {
            // ignore
        }
        return result;
    }

    /**
     * While finished is true nothing is sent. Callers fill message's body and code first; the same
     * message object is reused for every dispatch.
     */
    public final void flushMessage() {
        boolean idleNow = this.finished.get();
        if (idleNow) {
            return;
        }
        AppCore core = this.core;
        if (core != null) {
            core.dispatchMessage(this.message);
        }
    }

    /**
     * Stamps the parameter with the package's application id and a null message time, then sends
     * it through invokeService. Without a parameter or package info nothing is sent, but both
     * buffer indices are still reset to their marks, so the next reply starts empty.
     */
    public final void sendParameterAndReset() {
        if (!this.initialized) {
            throw new NullPointerException();
        }
        DavmClient client = this.dummyClient;
        DAVMParameter param = this.parameter;
        if (param != null) {
            DiagnosticPackageInfo info = client.packageInfo;
            if (info != null) {
                String appId = info.getApplicationId();
                param.setAppId(appId);
                param.setMessageTime(null);
                client.invokeService(param, "draronex.davm.send");
            }
        }
        this.buffer.resetWriterIndex();
        this.buffer.resetReaderIndex();
    }

    /**
     * Starts the recorder at most once while it is not running: it gets client info, then app
     * version, UI version and device model, each set under the recorder's lock. The user name
     * stays empty when there is no login result.
     */
    public final void prepareReportInfo() {
        String userName = "";
        OperatingResult result = this.core.packageUpdater.result;
        if (result != null) {
            Object obj = result.Result;
            if (obj != null) {
                userName = ((LoginServiceResult) obj).AccountName;
            }
        }

        ReportInfoSetter reportInfoSetter = this.reportDao.infoSetter;
        String serialNo = this.settings.getUserProfile().getSerialNo();
        String company = this.settings.getUserProfile().getCompany();

        AppState appState = this.core.settings.state;
        String appVer = appState.appVersion;
        String uiVer = appState.getUiVersion();
        String model = DeviceCompat.getModel(this.context);

        synchronized (reportInfoSetter) {
            ReportRecorder recorder = reportInfoSetter.recorder;
            boolean running = recorder.running.get();
            if (!running) {
                DiagnosticReport.ClientInfo clientInfo = new DiagnosticReport.ClientInfo();
                clientInfo.OrgId = "";
                clientInfo.SerialNo = serialNo;
                clientInfo.UserName = userName;
                clientInfo.Workstation = company;

                ReportRecorder recorder2 = reportInfoSetter.recorder;
                recorder2.start(clientInfo);

                recorder2 = reportInfoSetter.recorder;
                synchronized (recorder2) {
                    recorder2.appVer = appVer;
                }

                recorder2 = reportInfoSetter.recorder;
                synchronized (recorder2) {
                    recorder2.uiVer = uiVer;
                }

                recorder2 = reportInfoSetter.recorder;
                synchronized (recorder2) {
                    recorder2.model = model;
                }
            }
        }

        // The trace file is keyed by packId when it is set, otherwise by the package's application
        // id.
        if (!TextUtils.isEmpty(this.packId)) {
            this.reportDao.infoSetter.setTraceFile(this.packId);
        } else {
            String appId = this.packageInfo.getApplicationId();
            this.reportDao.infoSetter.setTraceFile(appId);
        }

        String[] tpmsIds = LocalPackageCache.TPMS_APP_IDS;
        String appId = this.packageInfo.getApplicationId();
        boolean isTpmsReport = CollectionUtils.containsIgnoreCase(appId, tpmsIds);

        String productName = this.packageInfo.getText();

        // For application ids in the TPMS list, the product name comes from the "name" field of
        // the JSON object stored as a string at index 3 of productJson. A missing field keeps the
        // package text, and bad or too-short JSON is printed and ignored.
        if (isTpmsReport) {
            String json = this.productJson;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray array = new JSONArray(json);
                    String itemStr = array.getString(3);
                    JSONObject obj = new JSONObject(itemStr);
                    if (obj.has("name")) {
                        productName = obj.getString("name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String packAppId = this.packageInfo.getApplicationId();
        String packVersion = this.packageInfo.getVersionName();
        this.reportDao.infoSetter.setPackInfo(packAppId, packVersion, productName);
    }

    /**
     * Builds the trace path once and caches it in traceFilePath; later calls return it without
     * repeating the side effects. Example: id APP and version 2.0 give the name APP-2.0, which is
     * passed to ReportPaths.
     */
    public final String prepareTraceFile() {
        if (!TextUtils.isEmpty(this.traceFilePath)) {
            return this.traceFilePath;
        }

        String appId = this.packageInfo.getApplicationId();
        String version = this.packageInfo.getVersionName();

        StringBuilder sb = new StringBuilder();
        sb.append(appId);
        sb.append("-");
        sb.append(version);
        String fileName = sb.toString();
        String tracePath = ReportPaths.traceLogFile(this.context, fileName);
        this.traceFilePath = tracePath;

        File traceFile = new File(tracePath);
        File parent1 = traceFile.getParentFile();
        File parent2 = parent1.getParentFile();
        String parent2Path = parent2.getPath();

        // The path is appended, with CRLF, to the line cache kept two directories above the trace
        // file, under the cache file's lock.
        FileLineCache lineCache = FileLineCache.getInstance(parent2Path);
        String tracePath2 = this.traceFilePath;
        String lineToWrite = new StringBuilder().append(tracePath2).append("\r\n").toString();

        File cacheFile = (File) lineCache.cacheFile;
        synchronized (cacheFile) {
            String filePath = (String) lineCache.cachePath;
            FileUtils.writeString(filePath, lineToWrite, "UTF-8", true);
        }

        ReportInfoSetter reportInfoSetter = this.reportDao.infoSetter;
        // The label and the recorder's traceFile both receive the same path.
        String traceFilePathStr = reportInfoSetter.label = this.traceFilePath;

        synchronized (reportInfoSetter) {
            ReportRecorder recorder = reportInfoSetter.recorder;
            synchronized (recorder) {
                recorder.traceFile = traceFilePathStr;
            }
        }

        File parentDir = traceFile.getParentFile();
        String parentDirPath = parentDir.getPath();
        FileUtils.ensureDirectory(parentDirPath);

        String appIdForCheck = this.packageInfo.getApplicationId();
        boolean isVinscan = appIdForCheck.equals("LXH_VINSCAN");

        // LXH_VINSCAN skips link-data logging; other packages ask the engine to start it with the
        // label, which throws unless initialized is set.
        if (!isVinscan) {
            String reportLabel = this.reportDao.infoSetter.label;
            this.sendControl("START_LOW_LINK_DATA_LOG", reportLabel);
        }

        return this.traceFilePath;
    }

    /**
     * Readiness is read before the recorder is stopped. The method returns the stored id for the
     * last report GUID when data was ready and a GUID exists, and -1 otherwise.
     */
    public final int triggerUpload(boolean isManualUpload) {
        boolean hasReportData = false;
        ReportTempData reportData = this.getReportData();
        if (reportData != null) {
            reportData = this.getReportData();
            hasReportData = reportData.isReportDataReady();
        }

        ReportInfoSetter reportInfoSetter = this.reportDao.infoSetter;
        synchronized (reportInfoSetter) {
            ReportRecorder recorder = reportInfoSetter.recorder;
            recorder.stop();
        }

        // A manual upload also sends message 4098 to the backup writer's handler, but only while
        // the writer is running and not busy; busy is set first, so a second request is refused.
        if (isManualUpload) {
            AppCore core = this.core;
            BackupWriter backupWriter = core.backupWriter;
            AtomicBoolean running = backupWriter.running;
            boolean isRunning = running.get();
            if (!isRunning) {
                AppLog.error("%s db data fail, it is not running.", "BKP");
            } else {
                AtomicBoolean busy = backupWriter.busy;
                if (busy != null && busy.get()) {
                    AppLog.verbose("%s db data fail, it is busy now.", "BKP");
                } else {
                    backupWriter.busy.set(true);
                    backupWriter.handler.sendEmptyMessage(4098);
                }
            }
        }

        int resultCode = -1;
        if (hasReportData) {
            ReportRecorder recorder2 = this.reportDao.infoSetter.recorder;
            String guid = recorder2.lastReportGuid;
            if (!TextUtils.isEmpty(guid)) {
                resultCode = this.reportDao.findReportIdByGuid(guid);
            }

            // This is the only case that skips scheduling: data ready, no GUID, and an automatic
            // call. Every other path schedules MSG_UPLOAD with delay 1000.
            if (TextUtils.isEmpty(guid) && !isManualUpload) {
                return resultCode;
            }
        }

        AppCore appCore2 = this.core;
        ReportDataUploader uploader = appCore2.reportUploader;
        uploader.scheduleMessage(ReportDataUploader.MSG_UPLOAD, 1000);
        Log.d(uploader.tag, "trigger upload by manual.");
        return resultCode;
    }

    public final void sendUnlockSelectedKey(int key) {
        String keyStr = String.valueOf(key);
        this.sendControl("UNLOCK_WITH_SELECTED_KEY", keyStr);
    }

    /**
     * Joins the three values with "|" and sends them as UNLOCK_USED_BY_CDS_ACT; for example,
     * (65529, 0, 11) sends "65529|0|11".
     */
    public final void sendUnlockUsedByCds(int command, int startIndex, int endIndex) {
        String commandStr = String.valueOf(command);
        String startStr = String.valueOf(startIndex);
        String endStr = String.valueOf(endIndex);
        String data = new StringBuilder()
                .append(commandStr)
                .append("|")
                .append(startStr)
                .append("|")
                .append(endStr)
                .toString();
        this.sendControl("UNLOCK_USED_BY_CDS_ACT", data);
    }
}
