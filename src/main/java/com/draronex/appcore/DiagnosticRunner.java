/*
 * Runs diagnostic packages for the host and relays their screens, inputs and end messages through
 * one shared DiagnosisController. The constructor builds a root PtCtrlProcessor whose payload maps
 * processor ids to handler objects, wires report storage, and registers this runner for VCI and
 * USB device callbacks. runDiagnosis and runPackageTryout store launch arguments on the shared
 * state and check package info. runPackage checks tryout limits, service availability and entry
 * files, starts the controller and asks the davm client to run the package; stopEngine later
 * resets that state and resumes detection. buildVciIfNecessary, selectAndConnectChannel and
 * connectFromList choose the VCI channel that vciManager uses.
 */
package com.draronex.appcore;

import app.comm.channel.DeviceListener;
import app.comm.channel.UsbChannel;
import app.comm.channel.UsbDeviceEx;
import app.comm.channel.UsbDeviceManager;
import vci.detect.DetectResult;
import vci.detect.VciDetector;
import app.comm.channel.VciManager;

import app.usb.UsbDeviceListener;
import app.usb.UsbDeviceProvider;

import vci.detect.VciChannel;

import app.comm.ErrorCode;
import app.download.DownloadScheduler;
import app.mireza.MireZa;
import app.diagnosis.storage.CsvRecordPaths;
import app.diagnosis.storage.ReportPaths;
import app.backup.DiagnosticDao;
import app.pelnezo.DavmClient;
import app.db.DbOpenHelper;
import app.storage.VoltageValue;
import app.handler.CsvRecorder;
import app.dialog.QueueHolder;
import app.comm.channel.UsbDeviceController;
import vci.AppCoreDispatch;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.peldatix.Sha256Response;
import com.draronex.appcore.database.TryoutModel;
import com.draronex.appcore.diagnosis.SingleInputHandler;
import com.draronex.appcore.diagnosis.UnlockKeyHandler;
import com.draronex.appcore.diagnosis.TslMenuHandler;
import com.draronex.appcore.diagnosis.MessageHandler;
import com.draronex.appcore.diagnosis.MultiInputHandler;
import com.draronex.appcore.diagnosis.PdfOpenHandler;
import com.draronex.appcore.diagnosis.PlannedDetectionMenuHandler;
import com.draronex.appcore.diagnosis.PlannedInspectionHandler;
import com.draronex.appcore.diagnosis.PlayTableHandler;
import com.draronex.appcore.diagnosis.ProgressHandler;
import com.draronex.appcore.diagnosis.ShelfHandler;
import com.draronex.appcore.diagnosis.InputProcessor;
import com.draronex.appcore.diagnosis.SmartProcessor;
import com.draronex.appcore.diagnosis.SpecProcessor;
import com.draronex.appcore.diagnosis.AdasProcessor;
import com.draronex.appcore.diagnosis.TListProcessor;
import com.draronex.appcore.diagnosis.DiagnosisDataHandler;
import com.draronex.appcore.diagnosis.TpmsMessageParser;
import com.draronex.appcore.diagnosis.SerialPortCommand;
import com.draronex.appcore.diagnosis.VTValueProcessor;
import com.draronex.appcore.diagnosis.DiagnosisResponseHandler;
import com.draronex.appcore.diagnosis.VersionProcessor;
import com.draronex.appcore.diagnosis.ActDiagnosisHandler;
import com.draronex.appcore.diagnosis.CdsProcessor;
import com.draronex.appcore.diagnosis.CdsProcessor2;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.draronex.appcore.diagnosis.PtStartProcessor;
import com.draronex.appcore.diagnosis.DiagnosisError;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.DataStreamRecorder;
import com.draronex.appcore.diagnosis.DtcHandler;
import com.draronex.appcore.diagnosis.PowerGraphDiagnosis;
import com.draronex.appcore.diagnosis.PtCtrlProcessor;
import com.draronex.appcore.diagnosis.TextTriple;
import com.draronex.appcore.diagnosis.UserInput;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.appcore.diagnosis.ReportEndHandler;
import com.draronex.appcore.diagnosis.FileSelectHandler;
import com.draronex.appcore.diagnosis.FormDiagnosis;
import com.draronex.appcore.diagnosis.InputDiagnosis;
import com.draronex.appcore.diagnosis.GridDiagnosis;
import com.draronex.appcore.diagnosis.HexDiagnosis;
import com.draronex.appcore.diagnosis.HiddenFuncHandler;
import com.draronex.appcore.diagnosis.ImmoProcessor;
import com.draronex.appcore.diagnosis.DiagnosticCommandHandler;
import com.draronex.appcore.report.ReportDao;
import com.draronex.appcore.report.ReportInfoSetter;
import com.draronex.appcore.report.ReportRecorder;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VciProfileStore;
import com.ralmezo.platform.MyExport;

import io.netty.util.ReferenceCounted;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 诊断程序运行器：启动诊断包、转发诊断消息并管理 VCI 通道。
 */
public final class DiagnosticRunner implements DeviceListener, UsbDeviceListener  {
    /**
     * Fixed zero-length array; being final and empty, it never holds arguments.
     */
    public final String[] args = new String[0];
    /**
     * The single session state handed to every processor built in the constructor, so all handlers
     * read and write the same fields; runPackage fills it and stopEngine resets most of it.
     */
    public final DiagnosisController diagnosisState = new DiagnosisController();
    /**
     * Root processor with id -1987; its payload is the id-to-handler map, user inputs reach it
     * through handleInput, and its started flag gates every recording method below.
     */
    public final PtCtrlProcessor controller;

    /**
     * Process-wide VciManager singleton; its currentDevice is the channel in use, and its
     * serialNumber and lastMode feed buildVciIfNecessary and runPackage.
     */
    public final VciManager vciManager;

    /**
     * The host's detector; only onDeviceAttached reads it here, to decide whether a USB device
     * object may be created.
     */
    public final VciDetector vciRuntime;
    public final Context appContext;
    /**
     * Supplies settings, the package manager, the davm client and the detector used throughout.
     */
    public final AppCore host;
    public final SettingsStore settings;
    /**
     * Receives firmware-progress and device-removal callbacks; the same object is stored as
     * diagnosisState.listener, which gets every dispatched DiagnosticMessage.
     */
    public final AppCore listener;
    public final DiagnosticPackageManager packageManager;
    /**
     * Set when the current channel reports an IOException in onDeviceReady; runDiagnosis and
     * runPackageTryout clear it when a new run is requested.
     */
    public final AtomicBoolean exitRequested;

    /**
     * Not assigned in the constructor; both USB attach and detach callbacks call it, so it has to
     * be set before those callbacks arrive.
     */
    public AppCore usbHandler;
    /**
     * number holds the model's tryout limit and payload the DiagnosticDao whose try_out row
     * runPackage reads and countTryout updates.
     */
    public final Sha256Response tryoutLimiter;
    /**
     * Holds the open cdsref.db helper and database with the cds_tab_reference table.
     */
    public final MireZa cdsStore;
    /**
     * Name last passed to runDiagnosis or runPackageTryout.
     */
    public String currentPackageName;

    /**
     * Builds the handler map, links the shared state to host and listener, sets up report storage,
     * joins the VCI and USB listener lists, and opens the tryout and cds reference stores; host
     * must already carry settings, context, package manager, davm client and detector, since all
     * are read here.
     */
    public DiagnosticRunner(final AppCore host, final AppCore listener) {
        // Created first because the handler map is attached to its payload and every handler
        // shares its diagnosisState.
        controller = new PtCtrlProcessor(diagnosisState, -1987, 1);
        // Keys are processor ids and each handler is built with the same id as its key; some
        // classes serve several ids and are told apart only by their third constructor argument.
        final HashMap<Integer, Object> handlers = new HashMap<>();
        controller.payload = handlers;

        handlers.put(0, new PtStartProcessor(diagnosisState, 0, 3));
        handlers.put(14, new ReportEndHandler(diagnosisState, 14));

        // Handler for id 10 starts with an empty custom-value map, a 0..0 range, forcedIndex -1
        // and both flags false; it is also stored in QueueHolder.queueWorker.dialog, so that
        // static worker and the handler map share one object.
        final CdsProcessor2 cds = new CdsProcessor2(diagnosisState, 10);
        cds.customValues = new HashMap<>();
        cds.itemCount = 0;
        cds.hasCustomValues = new AtomicBoolean(false);
        cds.valuesChanged = new AtomicBoolean(false);
        cds.rangeStart = new AtomicInteger(0);
        cds.rangeEnd = new AtomicInteger(0);
        cds.forcedIndex = new AtomicInteger(-1);
        cds.pendingExit = false;
        QueueHolder.queueWorker.dialog = cds;
        // Built with the same id 10 but never put in the map; it is reachable only through
        // cds.fallbackHandler, with selectedIndex -1 and an empty window.
        final CdsProcessor subCds = new CdsProcessor(diagnosisState, 10);
        subCds.hasPriorValues = new AtomicBoolean(false);
        subCds.changedFlag = new AtomicBoolean(false);
        subCds.forceUpdate = new AtomicBoolean(false);
        subCds.windowStart = new AtomicInteger(0);
        subCds.windowEnd = new AtomicInteger(0);
        subCds.customValues = new HashMap<>();
        subCds.selectedIndex = new AtomicInteger(-1);
        subCds.abortRequested = false;
        cds.fallbackHandler = subCds;
        // Key 10 resolves to the CdsProcessor2, not to its fallback.
        handlers.put(10, cds);

        handlers.put(2, new GridDiagnosis(diagnosisState, 2));
        // Id 1 gets an empty result list up front; ids 13 and 27 reuse the class with other third
        // arguments and no list set here.
        final DiagnosticCommandHandler commandHandler = new DiagnosticCommandHandler(diagnosisState, 1, 2);
        commandHandler.result = new ArrayList<>();
        handlers.put(1, commandHandler);
        handlers.put(3, new PdfOpenHandler(diagnosisState, 3, 2));
        handlers.put(4, new MessageHandler(diagnosisState, 4));
        handlers.put(5, new SingleInputHandler(diagnosisState, 5));
        handlers.put(6, new MultiInputHandler(diagnosisState, 6));
        handlers.put(7, new FileSelectHandler(diagnosisState, 7));
        handlers.put(8, new VersionProcessor(diagnosisState, 8));
        handlers.put(9, new DtcHandler(diagnosisState, 9));
        // Both act flags start false so the first readiness change is seen as new.
        final ActDiagnosisHandler actHandler = new ActDiagnosisHandler(diagnosisState, 11);
        actHandler.forceSend = false;
        actHandler.lastReady = false;
        handlers.put(11, actHandler);
        handlers.put(12, new SpecProcessor(diagnosisState, 12));
        handlers.put(13, new DiagnosticCommandHandler(diagnosisState, 13, 1));
        handlers.put(15, new PlayTableHandler(diagnosisState, 15));
        handlers.put(17, new PtStartProcessor(diagnosisState, 17, 4));
        handlers.put(18, new HexDiagnosis(diagnosisState, 18));
        handlers.put(19, new ProgressHandler(diagnosisState, 19));
        handlers.put(20, new DiagnosisResponseHandler(diagnosisState, 20));
        handlers.put(22, new HiddenFuncHandler(diagnosisState, 22));
        handlers.put(23, new PdfOpenHandler(diagnosisState, 23, 0));
        handlers.put(24, new PowerGraphDiagnosis(diagnosisState, 24));
        // Nested controller for id 25, unlike the root: its payload is an empty string rather than
        // the handler map, and its attachment starts null.
        final PtCtrlProcessor subCtrl = new PtCtrlProcessor(diagnosisState, 25, 0);
        subCtrl.payload = "";
        subCtrl.attachment = null;
        handlers.put(25, subCtrl);
        handlers.put(26, new PtStartProcessor(diagnosisState, 26, 1));
        handlers.put(27, new DiagnosticCommandHandler(diagnosisState, 27, 0));
        // Id 21 starts with a 2048-byte buffer, write index 0, timeout 2000 and finished false.
        final ImmoProcessor immoProcessor = new ImmoProcessor(diagnosisState, 21);
        immoProcessor.writeIndex = 0;
        immoProcessor.buffer = new byte[2048];
        immoProcessor.timeout = 2000L;
        immoProcessor.finished = false;
        handlers.put(21, immoProcessor);
        handlers.put(30, new AdasProcessor(diagnosisState, 30));
        handlers.put(31, new InputProcessor(diagnosisState, 31));
        // No user input is pending when the session starts.
        final SmartProcessor smartProcessor = new SmartProcessor(diagnosisState, 34);
        smartProcessor.pendingUserInput = null;
        handlers.put(34, smartProcessor);
        handlers.put(32, new ShelfHandler(diagnosisState, 32));
        handlers.put(33, new InputDiagnosis(diagnosisState, 33));
        handlers.put(42, new FormDiagnosis(diagnosisState, 42));
        // No command is pending and no tire is active at start.
        final TpmsMessageParser tpmsParser = new TpmsMessageParser(diagnosisState, 43);
        tpmsParser.pendingCommand = null;
        tpmsParser.hasActiveTire = false;
        handlers.put(43, tpmsParser);
        handlers.put(44, new TslMenuHandler(diagnosisState, 44));
        // inspectionType -1 and an empty lastMessage mark that no planned inspection has run yet.
        final PlannedInspectionHandler planHandler = new PlannedInspectionHandler(diagnosisState, 47);
        planHandler.lastMessage = "";
        planHandler.inspectionType = -1;
        handlers.put(47, planHandler);
        handlers.put(48, new PlannedDetectionMenuHandler(diagnosisState, 48));
        handlers.put(67, new UnlockKeyHandler(diagnosisState, 67));
        handlers.put(71, new PtStartProcessor(diagnosisState, 71, 0));
        handlers.put(16, new PdfOpenHandler(diagnosisState, 16, 1));
        handlers.put(28, new PtStartProcessor(diagnosisState, 28, 2));
        // Receive queue is a ConcurrentLinkedQueue, so it can be filled and drained from different
        // threads; debug logging is on.
        final SerialPortCommand serialCommand = new SerialPortCommand(diagnosisState, 29);
        serialCommand.receiveQueue = new ConcurrentLinkedQueue<>();
        serialCommand.debugLog = true;
        handlers.put(29, serialCommand);
        handlers.put(35, new TListProcessor(diagnosisState, 35));

        // All four voltage and temperature bounds start as empty strings.
        final VTValueProcessor vtProcessor = new VTValueProcessor(diagnosisState, 36);
        vtProcessor.voltageMin = "";
        vtProcessor.voltageMax = "";
        vtProcessor.temperatureMin = "";
        vtProcessor.temperatureMax = "";
        handlers.put(36, vtProcessor);

        // Starts with no items and lastSent false.
        final DiagnosisDataHandler dataHandler = new DiagnosisDataHandler(diagnosisState, 37);
        dataHandler.itemCount = 0;
        dataHandler.lastSent = false;
        handlers.put(37, dataHandler);

        // Lets handlers reach the host, listener, product settings and context through the shared
        // state.
        this.diagnosisState.core = host;
        this.diagnosisState.listener = listener;
        this.diagnosisState.settings = host.settings.state.productInfo;
        this.diagnosisState.context = host.context;

        new DefaultEventExecutorGroup(1);
        // One DiagnosticMessage is reused for every dispatch; runPackage and checkPackageInfo
        // overwrite its appId, body and code each time.
        this.diagnosisState.message = new DiagnosticMessage();
        // Replies to the engine are screen packets, the type its VM unlocks the screen with.
        this.diagnosisState.parameter.setMessageType(NativeMessage.MESSAGE_TYPE_LEGACY_BASE);
        ReportPaths.reportsDir(this.diagnosisState.context);
        // The report objects form a ring: the DAO holds the info setter, the setter holds the
        // recorder, and the recorder uploads through the same DAO; the DAO is then shared via
        // diagnosisState.reportDao.
        ReportDao reportDao = new ReportDao();
        ReportRecorder recorder = new ReportRecorder();
        recorder.running = new AtomicBoolean(false);
        recorder.uploader = reportDao;
        ReportInfoSetter infoSetter = new ReportInfoSetter();
        infoSetter.recorder = recorder;
        reportDao.infoSetter = infoSetter;
        reportDao.database = new DiagnosticDao(0);
        this.diagnosisState.reportDao = reportDao;

        // runner and owner both point at this runner; stopEngine clears owner and runPackage sets
        // it again.
        this.diagnosisState.runner = this;
        this.diagnosisState.initialized = true;
        this.diagnosisState.dummyClient = host.davmDummyServiceClient;
        this.diagnosisState.owner = this;
        this.exitRequested = new AtomicBoolean(false);
        // appContext must be set before the singleton block below, which passes it to a new
        // VciManager.
        this.appContext = host.context;
        this.host = host;
        this.settings = host.settings.state.productInfo;
        this.listener = listener;

        this.packageManager = host.packageManager;
        VciManager manager;
        // Lazy singleton under the class lock, so concurrent runners end up sharing one
        // VciManager.
        synchronized (VciManager.class) {
            if (VciManager.instance == null) {
                VciManager.instance = new VciManager(appContext);
            }
            manager = VciManager.instance;
        }
        vciManager = manager;
        // 先移除再添加，保证监听器只注册一次
        synchronized (vciManager.listenerLock) {
            if (vciManager.listeners.contains(this)) {
                vciManager.listeners.remove(this);
            }
        }
        synchronized (vciManager.listenerLock) {
            if (!vciManager.listeners.contains(this)) {
                vciManager.listeners.add(this);
            }
        }
        // This list is a CopyOnWriteArrayList, so it is read and extended without a lock; the
        // contains check keeps this runner from getting each USB callback twice.
        final CopyOnWriteArrayList usbListeners = UsbDeviceManager.manager.listeners;
        if (!usbListeners.contains(this)) {
            usbListeners.add(this);
        }

        // A limit of 0 or less turns the tryout check in runPackage off, because that check needs
        // number > 0.
        final int tryoutTimes = host.settings.state.productInfo.getModelProfile().getTryoutTimes();
        final Sha256Response limiter = new Sha256Response(1);
        // The DAO stored here is the one runPackage queries and countTryout writes.
        limiter.payload = new DiagnosticDao(0);
        limiter.number = tryoutTimes;
        this.tryoutLimiter = limiter;

        final MireZa store = new MireZa();
        store.database = null;
        // getWritableDatabase creates cdsref.db at version 1 if missing; the table's key
        // (cds_path, cds_item) allows one reference value per item per path, and IF NOT EXISTS
        // makes the create harmless on later starts.
        final SQLiteOpenHelper helper = new DbOpenHelper(appContext, "cdsref.db", null, 1, DbOpenHelper.KIND_CDS_REFERENCE);
        store.holder = helper;
        final SQLiteDatabase database = helper.getWritableDatabase();
        store.database = database;
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS cds_tab_reference(cds_path VARCHAR NOT NULL,cds_item VARCHAR NOT NULL,cds_ref_value VARCHAR,CONSTRAINT PK_path_item PRIMARY KEY(cds_path,cds_item));");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        cdsStore = store;

        this.vciRuntime = host.vciDetector;
    }

    /**
     * 停止列表中第一个类型为 2 的通道
     */
    public static void releaseTtyChannel(ArrayList<VciChannel> activeChannels) {
        VciChannel ttyChannel = null;
        // Only the first channel of type 2 is stopped; with none in the list nothing happens.
        for (VciChannel ch : activeChannels) {
            if (ch.type == 2) {
                ttyChannel = ch;
                break;
            }
        }
        if (ttyChannel != null) {
            ttyChannel.stop();
        }
    }

    /**
     * Turns the ints into strings, e.g. {3, 15} becomes {"3", "15"}; null or empty params are
     * passed as null. Unlike sendRequestRaw it does not set the input's index, and it returns
     * false without sending when no package is set.
     */
    public final boolean sendDataRequest(int requestId, int[] params) {
        boolean result = true;
        String[] stringParams = null;
        if (params != null && params.length > 0) {
            stringParams = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                stringParams[i] = String.valueOf(params[i]);
            }
        }

        if (diagnosisState.packageInfo != null) {
            final UserInput message = new UserInput(stringParams, requestId);
            controller.handleInput(message);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same conversion as sendDataRequest; the package check is done in sendRequestRaw. type (the
     * processor id) comes first, as CommandTask's requestDataEx {pt, key, params} passes it.
     */
    public final boolean sendRequestWithCode(int type, int requestId, int[] params) {
        String[] stringParams = null;
        if (params != null && params.length > 0) {
            stringParams = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                stringParams[i] = String.valueOf(params[i]);
            }
        }

        // sendRequestRaw takes requestId before type, so the two arguments swap places here.
        return sendRequestRaw(requestId, type, stringParams);
    }

    /**
     * Returns true only when errorNo stays 0, which happens only on the start path; every refusal
     * sets errorNo to 10113, 10114, 10115 or 10117 and dispatches an EndMessage describing it.
     */
    public final boolean runPackage(final DiagnosticPackageInfo pkg) {
        // Stored before any check, so the package is recorded in the shared state even when the
        // run is refused.
        diagnosisState.packageInfo = pkg;
        boolean allowed = true;
        String errorCode;
        String packageName;
        int errorNo;

        // Checked only on devices that are not activated and when a positive limit is set; with no
        // stored row the count is 0. For example, limit 3 with a stored count of 3 refuses the run
        // with 10115.
        if (!DeviceCompat.isActivated(appContext) && tryoutLimiter.number > 0) {
            int currentTimes = 0;
            final TryoutModel model = ((DiagnosticDao) (tryoutLimiter.payload)).queryTryout();
            if (model != null) {
                currentTimes = model.times.intValue();
            }
            if (currentTimes >= tryoutLimiter.number) {
                allowed = false;
            }
        }

        // A tryout refusal skips the service and file checks entirely.
        if (!allowed) {
            errorCode = "R.text.TRYOUTLIMITED";
            errorNo = 10115;
            packageName = "";
        } else {
            // With the davm service unavailable the run is refused with 10114 before any file is
            // looked at.
            if (!host.settings.state.serviceAvailable) {
                Log.i("DiagnosticRunner", "davm service unavailable,please wait... ");
                errorNo = 10114;
                errorCode = "R.text.DAVMServiceUnavailable";
                allowed = false;
            } else {
                errorCode = "";
                errorNo = 0;
            }

            if (allowed) {
                boolean found;
                boolean masterFound;
                // found tells whether the package's own files are usable and masterFound whether
                // the entry of a master package it depends on exists; LXH_VINSCAN and LXH_SELFTEST
                // skip both file checks.
                if (pkg != null) {
                    final String applicationId = pkg.getApplicationId();
                    if (TextUtils.isEmpty(applicationId)
                            || !applicationId.equals("LXH_VINSCAN") && !applicationId.equals("LXH_SELFTEST")) {
                        // A missing or absent install path counts as package not found, whatever
                        // the dependencies are.
                        if (TextUtils.isEmpty(pkg.getInstallPath()) || !new File(pkg.getInstallPath()).exists()) {
                            found = false;
                            masterFound = true;
                        } else if (pkg.getDependencies() == null || pkg.getDependencies().length == 0 || TextUtils.isEmpty(pkg.getInstallPath())
                                || !TextUtils.isEmpty(pkg.getEntryAssembly()) && pkg.getEntryAssembly().startsWith(pkg.getInstallPath())) {
                            // 入口程序属于本诊断包
                            found = !TextUtils.isEmpty(pkg.getEntryAssembly()) && new File(pkg.getEntryAssembly()).exists();
                            // The master check does not apply when the entry lies in the package
                            // itself.
                            masterFound = true;
                        } else {
                            // 入口程序属于所依赖的主诊断包
                            found = true;
                            // Example: install path "/d/pkgA", entry "/d/master/main.so" and one
                            // dependency; the entry does not start with the install path, so found
                            // is true and masterFound follows whether "/d/master/main.so" exists.
                            masterFound = !TextUtils.isEmpty(pkg.getEntryAssembly()) && new File(pkg.getEntryAssembly()).exists();
                        }
                    } else {
                        found = true;
                        masterFound = true;
                    }
                } else {
                    found = false;
                    masterFound = true;
                }

                // A null package always lands here with found false, giving 10113 and an empty
                // name.
                if (pkg == null || !found || !masterFound) {
                    if (!found) {
                        if (pkg == null) {
                            packageName = "";
                        } else {
                            packageName = pkg.getApplicationId();
                        }
                        errorCode = "R.text.DiagnosticPackageNotFound";
                        errorNo = 10113;
                    } else if (!masterFound) {
                        String entryAssembly;
                        if (pkg != null && !TextUtils.isEmpty(entryAssembly = pkg.getEntryAssembly())
                                && entryAssembly.toLowerCase(Locale.ENGLISH).endsWith("libscan_r27d.so")) {
                            // Name is the directory two levels above the entry file, e.g.
                            // ".../pkgs/MASTER/bin/libscan_r27d.so" gives path
                            // ".../pkgs/MASTER/bin", then ".../pkgs/MASTER", then "MASTER"; other
                            // entry names leave it empty.
                            final String path = entryAssembly.substring(0, entryAssembly.lastIndexOf("/"));
                            String p2 = path.substring(0, path.lastIndexOf("/"));
                            packageName = p2.substring(p2.lastIndexOf("/") + 1);
                        } else {
                            packageName = "";
                        }
                        errorCode = "R.text.MasterDiagnosticPackageNotFound";
                        errorNo = 10117;
                    } else {
                        packageName = "";
                    }

                    // When the settings allow removal, the named package is uninstalled and
                    // dropped from the cleaner: the package itself for 10113, the derived master
                    // name for 10117.
                    if (pkg != null && !TextUtils.isEmpty(packageName) && host.settings.state.removable) {
                        host.packageManager.uninstall(packageName);
                        host.packageCleaner.remove(packageName);
                    }
                    allowed = false;
                } else {
                    Log.i("DiagnosticRunner", "start to run " + pkg.getApplicationId());

                    // Drops any error text left by an earlier disconnect in onDeviceReady.
                    diagnosisState.codeText = null;
                    Log.d("DiagnosticRunner", "process engine started!");
                    final VCIProfile profiles = VciProfileStore.getVciProfile();
                    final VciManager vciManager = this.vciManager;
                    VCIVersionResult.BinsInfo binsInfo;
                    boolean encry;
                    // encry comes from the profile's bins entry for the last VCI mode; no profile
                    // or no entry means false.
                    if (profiles != null && (binsInfo = profiles.getBinsInfo(vciManager.lastMode)) != null) {
                        encry = binsInfo.isEncry();
                    } else {
                        encry = false;
                    }
                    // The zoo file is looked for beside deviceName: modes 160 to 191 use
                    // zoo_sw.bin, others zoo.bin, e.g. "/x/vci/dev" with mode 170 gives
                    // "/x/vci/zoo_sw.bin".
                    if (!TextUtils.isEmpty(vciManager.deviceName)) {
                        final String parent = new File(vciManager.deviceName).getParent();
                        final int mode = vciManager.lastMode;
                        final String zooName;
                        if (mode >= 160 && mode <= 191) {
                            zooName = "/zoo_sw.bin";
                        } else {
                            zooName = "/zoo.bin";
                        }
                        File zoo = new File(parent + zooName);
                        final Context context = vciManager.context;
                        final String model = DeviceCompat.getModel(context);
                        final int vciType = vciManager.lastMode;
                        final String upperModel = model.toUpperCase(Locale.ENGLISH);
                        // Only model ST100 uses the fixed list of VCI types; every other model,
                        // including the GT group and H6ELITE, asks
                        // AppCoreDispatch.isActivateCoreType.
                        boolean activateCore;
                        if (!upperModel.equals("GT") && !upperModel.equals("G2T") && !upperModel.equals("NITRO")
                                && !upperModel.equals("NITROHDT")) {
                            if (upperModel.equals("ST100")) {
                                activateCore = vciType == 56 || vciType == 58 || vciType == 60 || vciType == 64
                                        || vciType == 76 || vciType == 92 || vciType == 131;
                            } else if (upperModel.equals("H6ELITE")) {
                                activateCore = AppCoreDispatch.isActivateCoreType(vciType);
                            } else {
                                activateCore = AppCoreDispatch.isActivateCoreType(vciType);
                            }
                        } else {
                            activateCore = AppCoreDispatch.isActivateCoreType(vciType);
                        }
                        // The zoo file is copied to the app's files directory under the same name;
                        // initZoo is called with that directory whether fixProFile succeeded or
                        // not.
                        if (zoo.exists() && (activateCore || encry)) {
                            final String destPath = context.getFilesDir().getAbsolutePath();
                            if (FileUtils.fixProFile(zoo.getPath(), destPath + zooName)) {
                                Log.i("LegacyVCIDevice", ">>>>>>>>Decrypting files successfully." );
                            } else {
                                Log.e("LegacyVCIDevice", ">>>>>>>>Failed to decrypt the file..." );
                            }
                            MyExport.initZoo(destPath + "/");
                        }
                    }

                    // The controller gets the package first; onStart(-1) runs only when started is
                    // clear, and the flag is set beforehand so a repeat call does not start it
                    // again.
                    controller.onPackageUpdate(diagnosisState.packageInfo);
                    final AtomicBoolean started = controller.started;
                    if (!started.get()) {
                        started.set(true);
                        controller.onStart(-1);
                    }

                    diagnosisState.owner = this;

                    // Clearing finished lets the next stopEngine run its full reset for this run.
                    if (diagnosisState.finished.get()) {
                        diagnosisState.finished.set(false);
                    }

                    // For LXH_VINSCAN the entry is replaced before the service is asked to run it.
                    if (pkg.getApplicationId().equals("LXH_VINSCAN")) {
                        pkg.setEntryAssembly(diagnosisState.prepareTraceFile());
                    }

                    // The service is invoked only when the client holds no package; stopEngine
                    // clears that field, so without a stopEngine in between a second runPackage
                    // does not invoke it again.
                    final DavmClient client = host.davmDummyServiceClient;
                    if (client.packageInfo == null) {
                        client.packageInfo = pkg;
                        client.invokeService(pkg, "draronex.davm.run");
                    }
                    host.packageManager.registerPackageLaunched(pkg.getApplicationId());
                    diagnosisState.message.setAppId(pkg.getApplicationId());
                    // A use is counted after launch, only on devices that are not activated, and
                    // never for LXH_SELFTEST.
                    if (!DeviceCompat.isActivated(appContext) && !"LXH_SELFTEST".equals(pkg.getApplicationId())) {
                        countTryout();
                    }
                    packageName = "";
                }
            } else {
                packageName = "";
            }
        }

        // Failure report: JSON EndMessage with message code 14 and reportId -1, showName taken
        // from the package text or else the derived name, and appId emptied.
        if (!allowed) {
            // APP 运行失败消息上报
            final EndMessage msg = new EndMessage();
            msg.errorCode = errorNo;
            msg.errorText = errorCode;
            msg.reportId = -1;
            msg.data.packageName = packageName;
            msg.data.showName = (pkg != null ? pkg.getText() : packageName);
            diagnosisState.message.setAppId("");
            diagnosisState.message.setBody(JSON.toJSONString(msg));
            diagnosisState.message.setCode(14);
            if (diagnosisState.listener != null) {
                diagnosisState.listener.dispatchMessage(diagnosisState.message);
            }
        }

        return errorNo == 0;
    }

    /**
     * Adds one use to the try_out row that the tryout limit in runPackage reads.
     */
    private void countTryout() {
        final DiagnosticDao dao = (DiagnosticDao) tryoutLimiter.payload;
        final TryoutModel model = dao.queryTryout();
        // No row or a null count gives 1, otherwise one more, e.g. 2 becomes 3; the fixed dpkg_id
        // with INSERT OR REPLACE keeps a single shared count for all packages.
        final int times = (model == null || model.times == null) ? 1 : model.times.intValue() + 1;
        dao.execute("INSERT OR REPLACE INTO try_out(dpkg_id,times) VALUES(?,?);",
                new Object[]{"ANY_DIAGNOSIS_PACKAGE", times});
    }

    /**
     * Starts recording the data stream of the running package (the data-stream screen's record
     * button); false while no package runs.
     */
    public final boolean start() {
        return startCsvLog();
    }

    /**
     * Stops the recording started by start() and returns its file path.
     */
    public final String stop() {
        return stopCsvLogAndGetPath();
    }

    /**
     * Ends a recording that is still open when the data-stream screen closes.
     */
    public final void stopSession() {
        final PtCtrlProcessor ctrl = this.controller;
        // Checks for a recorder first, so closing the screen while not recording does nothing.
        if (ctrl != null && ctrl.started.get() && ctrl.context.csvRecorder != null) {
            stopCsvLogAndGetPath();
        }
    }

    /**
     * Works only after the controller has started; an existing recorder is reused, otherwise a new
     * one is made for "<package text>_<millis>.csv" in the CSV records directory, e.g.
     * "Engine_12345.csv". Returns the recorder's start result.
     */
    public final boolean startCsvLog() {
        final PtCtrlProcessor ctrl = controller;
        boolean success = false;

        if (ctrl != null) {
            if (ctrl.started.get()) {
                if (ctrl.started.get()) {
                    final DiagnosisController state = ctrl.context;
                    if (state.csvRecorder == null) {
                        final String fileName = state.packageInfo.getText() + "_" + System.currentTimeMillis() + ".csv";
                        final String filePath = CsvRecordPaths.csvRecordsDir(AppContextProvider.getAppContext()) + "/" + fileName;
                        final CsvRecorder recorder = new CsvRecorder(3);
                        recorder.rows = new LinkedList<>();
                        recorder.headerRow = "";
                        recorder.headerWritten = false;
                        // elapsedRealtime is monotonic, so row timing is not affected by
                        // wall-clock changes.
                        recorder.startTime = SystemClock.elapsedRealtime();
                        recorder.unitRow = "";
                        recorder.filePath = filePath;
                        state.csvRecorder = recorder;
                    }
                    // start is called even on a reused recorder; its result is what the caller
                    // gets.
                    success = state.csvRecorder.start();
                }
            }
        }
        return success;
    }

    /**
     * Same pattern as startCsvLog, but for a ".cds" file in the CDS records directory, resolved
     * from the shared state's context; returns the result of opening the recorder.
     */
    public final boolean startCdsRecording() {
        final PtCtrlProcessor controller = this.controller;
        boolean result = false;
        if (controller != null) {
            if (controller.started.get()) {
                if (controller.started.get()) {
                    final DiagnosisController state = controller.context;
                    if (state.hexStore == null) {
                        final String utilfile = state.packageInfo.getText() + "_" + System.currentTimeMillis() + ".cds";
                        final String paths = CsvRecordPaths.cdsRecordsDir(state.context) + "/" + utilfile;
                        final DataStreamRecorder hexStore = new DataStreamRecorder();
                        hexStore.filePath = new File(paths);
                        hexStore.fileSizeLimit = 0L;
                        hexStore.minRecordsBeforeClose = 0;
                        state.hexStore = hexStore;
                    }
                    result = state.hexStore.open();
                }
            }
        }

        return result;
    }

    /**
     * Returns the file path and drops the recorder, so the next startCsvLog opens a new file;
     * gives null when the controller has not started. A recorder is expected to exist, which
     * stopSession checks before calling.
     */
    public final String stopCsvLogAndGetPath() {
        final PtCtrlProcessor ctrl = this.controller;
        String path = null;

        if (ctrl != null) {
            if (ctrl.started.get()) {
                if (ctrl.started.get()) {
                    final DiagnosisController state = ctrl.context;
                    final CsvRecorder recorder = state.csvRecorder;
                    path = recorder.filePath;
                    recorder.stop();
                    state.csvRecorder = null;
                }
            }
        }
        return path;
    }

    /**
     * Closes and drops the CDS recorder so the next startCdsRecording creates a new file; expects
     * startCdsRecording to have made one.
     */
    public final void stopCdsRecording() {
        final PtCtrlProcessor controller = this.controller;
        if (controller != null) {
            if (controller.started.get()) {
                if (controller.started.get()) {
                    final DiagnosisController state = controller.context;
                    state.hexStore.close();
                    state.hexStore = null;
                }
            }
        }
    }
/**
停止诊断引擎
 */
    public final void stopEngine() {
        Log.d("DiagnosticRunner", "process engine stopped!");
        // Clearing this lets the next runPackage invoke the service again.
        host.davmDummyServiceClient.packageInfo = null;

        final PtCtrlProcessor ctrl = this.controller;
        // Stop and package notification run while packageInfo is still set, before the reset below
        // nulls it.
        ctrl.stop(14);

        final DiagnosisController state = this.diagnosisState;
        ctrl.onPackageInfo(state.packageInfo);

        // finished guards the reset so it runs once per run; runPackage clears it when a package
        // starts.
        if (!state.finished.get()) {
            state.finished.set(true);
            state.mode = -1;
            if (state.refCounted != null) {
                // All held references are released in a single call; the field is dropped
                // in either case.
                if (state.refCounted.refCnt() > 0) {
                    final ReferenceCounted refCounted = state.refCounted;
                    refCounted.release(refCounted.refCnt());
                }
                state.refCounted = null;
            }
            state.pendingInfo = null;
            state.packageInfo = null;
            state.hexStore = null;
            // The list is cleared in place rather than replaced.
            state.pendingItems.clear();
            state.arg1 = null;
            state.arg2 = null;
            state.arg3 = null;
            state.arg4 = null;
            state.transport = null;
            state.serialDevice = null;
            state.bleDevice = null;
            state.usbDevice = null;
            state.vciManager = null;
            state.owner = null;
            state.hostInfo = null;
            state.codeText = null;
            state.delayMillis = 0L;
            state.extraInfo = null;
            state.extraJson = null;
            state.extraArgs = null;
        }

        // Detection resumes whether or not the reset ran.
        host.vciDetector.resumeDetect();
    }
    /**
     选择并连接通道
     */
    public final boolean selectAndConnectChannel(final boolean useHighPriority) {
        // Without USB interfaces, one tty detection pass runs, then detection is paused and waited
        // on so the channel list is settled.
        final boolean hasInterfaces = UsbDeviceManager.manager.hasInterfaces();
        if (!hasInterfaces) {
            host.vciDetector.resumeDetect();
            host.vciDetector.detectTtyOnce();
            host.vciDetector.pauseDetect();
            host.vciDetector.waitForDetecting();
        }
        final ArrayList<VciChannel> channels = host.vciDetector.getActiveChannels();
        // With no active channels the current device is left as it is.
        if (channels == null || channels.size() == 0) {
            return false;
        }

        VciChannel channel = null;
        // High-priority path wants a channel of type 1 or 8 and keeps the current one if it
        // already is such.
        if (useHighPriority) {
            final VciChannel current = vciManager.currentDevice;
            if (current != null) {
                int type = current.type;
                if (type == 1 || type == 8) {
                    return true;
                }
            }
            for (VciChannel temp : channels) {
                if (temp.type == 1 || temp.type == 8) {
                    channel = temp;
                    break;
                }
            }
            // When none is listed, one USB detection pass runs and detection is paused again.
            if (channel == null) {
                host.vciDetector.resumeDetect();
                channel = host.vciDetector.detectUsbOnce(false);
                host.vciDetector.pauseDetect();
                host.vciDetector.waitForDetecting();
            }
            if (channel != null) {
                final VciChannel old = vciManager.currentDevice;
                // Switches only when the old device is not type 1 or 8, and stops the old one
                // after the switch.
                if (old == null || old.type != 1 && old.type != 8) {
                    vciManager.switchDevice(channel, false);
                    if (old != null) {
                        old.stop();
                    }
                }
                if (vciManager.currentDevice != null) {
                    vciManager.currentDevice.onReset();
                    return true;
                }
            }
            return false;
        }

        // Normal path wants type 2: the current one is kept if it matches, otherwise the first
        // listed type-2 channel is used; no extra detection pass runs here.
        final VciChannel current = vciManager.currentDevice;
        if (current != null && current.type == 2) {
            return true;
        }
        for (VciChannel rt : channels) {
            if (rt.type == 2) {
                channel = rt;
                break;
            }
        }
        if (channel != null) {
            vciManager.switchDevice(channel, true);
            vciManager.currentDevice.onReset();
            return true;
        }
        return false;
    }

    /**
     * Stops sending only while the davm service is available; otherwise it just logs.
     */
    public final void cancelVciSending() {
        final AppCore host = this.host;
        if (host.settings.state.serviceAvailable) {
            final DavmClient client = host.davmDummyServiceClient;
            client.sendStop(true);
        } else {
            Log.e("DiagnosticRunner", "davm service unavailable,whenVCIInvalid Cancel sending... ");
        }
    }

    /**
     * The USB handler is told first; the state then gets the manager's existing device, possibly
     * null, and a device created on this attach reaches the state only later, e.g. at the end of
     * buildVciIfNecessary.
     */
    @Override
    public final void onDeviceAttached(final UsbDeviceProvider provider, final UsbDevice device) {
        usbHandler.handleUsbDevice(device, true);

        Log.d("DiagnosticRunner", "kcxxx plugin.");
        final UsbDeviceController manager = UsbDeviceManager.manager;
        final UsbDeviceEx usb = manager.kc501Device;
        diagnosisState.usbDevice = usb;
        // Only the first attached device is wrapped; later attaches keep the existing one.
        if (vciRuntime != null && manager.kc501Device == null) {
            manager.kc501Device = new UsbDeviceEx(manager.usbHost, device);
        }
    }

    /**
     * Clears only the shared state's reference; the manager keeps its device object.
     */
    @Override
    public final void onDeviceDetached(final UsbDeviceProvider provider, final UsbDevice device) {
        diagnosisState.usbDevice = null;
        usbHandler.handleUsbDevice(device, false);
    }

    /**
     * Synchronized on this runner. Sets the download VCI path and smart-enter flag, pauses
     * detection, then tries tty, USB and up to three Bluetooth attempts in that order; the
     * connection is kept only when a serial number was read. Returns MyExport.connectState.
     */
    public final synchronized ErrorCode buildVciIfNecessary(DiagnosticPackageInfo info) {
        Log.e("DiagnosticRunner", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>buildVCIIfNecessary");
        boolean useDownload = settings.getModelProfile().getDownloadVciModel();
        // Reset on every call so a vci.bin from an earlier package is not reused.
        MyExport.setDownloadVciPath("");
        String entryPoint = info == null ? "" : info.getEntryAssembly();
        MyExport.setSmartEnter(info != null && info.getApplicationId().equals("PD_QUICKENTER"));

        if (useDownload && !TextUtils.isEmpty(entryPoint)) {
            // The file sits beside the entry, e.g. entry "/p/A/main.so" gives "/p/A/vci.bin"; it
            // is used only when the model profile enables downloading and the file exists.
            String bin = new File(entryPoint).getParent() + File.separator + "vci.bin";
            if (new File(bin).exists()) {
                MyExport.setDownloadVciPath(bin);
            }
        }

        VciDetector detector = host.vciDetector;
        DownloadScheduler scheduler = host.downloadScheduler;
        if (scheduler != null) {
            // Clears the download progress listener before detection starts.
            scheduler.progressListener = null;
        }

        detector.pauseDetect();
        app.comm.channel.VciChannel ttyChannel = null;

        // Models named IP819TP, compared case-insensitively, skip tty detection and go straight to
        // USB.
        if (!DeviceCompat.getModel(AppContextProvider.getAppContext()).equalsIgnoreCase("IP819TP")) {
            ttyChannel = detector.detectTtyOnce();
        }

        ArrayList<VciChannel> channels = detector.getActiveChannels();

        if (ttyChannel != null) {
            // With no current device the tty channel is used and, when more than one channel is
            // listed, the first type-2 one is stopped; a current type-1 device is kept; any other
            // current device is replaced and stopped.
            final VciChannel current = vciManager.currentDevice;
            if (current == null) {
                vciManager.switchDevice(ttyChannel, true);
                if (channels.size() > 1) {
                    releaseTtyChannel(channels);
                }
            } else if (current.type != 1) {
                vciManager.switchDevice(ttyChannel, true);
                current.stop();
            } else if (channels.size() > 1) {
                releaseTtyChannel(channels);
            }

            // onReset runs on whichever device ends up current.
            vciManager.currentDevice.onReset();
        } else {
            UsbChannel usbChannel = detector.detectUsbOnce(true);

            if (usbChannel != null) {
                // While USB is not ready, hasInterfaces is polled every 50 ms for at most 101
                // checks, about 5 seconds, then USB detection runs once more.
                if (!UsbDeviceManager.manager.isReady) {
                    int retry = 0;
                    while (!UsbDeviceManager.manager.hasInterfaces() && retry <= 100) {
                        retry++;
                        DataUtils.sleepQuietly(50);
                    }
                    usbChannel = detector.detectUsbOnce(true);
                    if (usbChannel == null) {
                        Log.e("DiagnosticRunner", "Usb detection failure........." );
                    }
                }

                if (usbChannel != null) {
                    connectUsbChannel(usbChannel, channels);
                }
            }

            if (usbChannel == null) {
                host.settings.state.productInfo.getModelProfile().getSupportRebootBlueTooth();

                detector.waitForDetecting();
                detector.pauseDetect();

                // Three Bluetooth attempts count down 3, 2, 1; connectFromList gets the count, so
                // only the last attempt removes a failing channel, and the current device is
                // stopped after each failed attempt.
                for (int i = 3; i > 0; i--) {
                    Log.e("DiagnosticRunner", "Ble try connect ........." + i);
                    System.currentTimeMillis();
                    if (detector.detectBtOnce() != null) {
                        channels = detector.getActiveChannels();
                        if (channels != null && channels.size() > 0 && connectFromList(channels, i)) {
                            break;
                        }
                    }
                    final VciChannel current = vciManager.currentDevice;
                    if (current != null) {
                        current.stop();
                    }
                }

                // When nothing connected and the detector still runs, it is unpaused and a
                // detection pass is posted.
                if (vciManager.currentDevice == null && detector.running.get()) {
                    detector.paused.set(false);
                    detector.postDetect(0);
                }
            }
        }

        channels.clear();
        // A connection counts only with a non-empty serial number; otherwise the current device is
        // stopped and cleared, which also makes detection resume below.
        if (vciManager != null && !TextUtils.isEmpty(vciManager.serialNumber)) {
            this.diagnosisState.vciManager = vciManager;
            Log.d("DiagnosticRunner", ">>>>>>>>>>" + vciManager.serialNumber);
        } else {
            Log.d("DiagnosticRunner", ">>>>>>>>>>序列号为空");
            final VciChannel current = vciManager.currentDevice;
            if (current != null) {
                current.stop();
                vciManager.switchDevice(null, true);
            }
        }

        ErrorCode errorCode = MyExport.connectState;
        // Refreshes the shared state's USB device from the manager after the attempt.
        this.diagnosisState.usbDevice = UsbDeviceManager.manager.kc501Device;
        if (vciManager.currentDevice == null) {
            detector.resumeDetect();
        }
        return errorCode;
    }

    /**
     * Asks the service to stop and returns its result, or false when no package is set; for
     * LXH_SELFTEST packageInfo is cleared at once, so sendRequestRaw refuses further inputs before
     * stopEngine runs.
     */
    public final boolean stopCurrentPackage() {
        final AppCore core = host;
        final DiagnosisController state = diagnosisState;
        final DiagnosticPackageInfo pkg = state.packageInfo;
        if (pkg != null) {
            if (pkg.getApplicationId().equals("LXH_SELFTEST")) {
                state.packageInfo = null;
            }

            final DavmClient client = core.davmDummyServiceClient;
            return client.sendStop(true);
        }
        return false;
    }

    /**
     * Returns null when the state has no VciManager (set only by buildVciIfNecessary after a
     * serial is read) or its state is 4 or 5; otherwise returns an object that is marked valid
     * only when the read succeeds.
     */
    public final VoltageValue buildVoltageInfo() {
        VoltageValue value = null;
        if (diagnosisState != null && diagnosisState.vciManager != null
                && !(diagnosisState.vciManager.state == 4 || diagnosisState.vciManager.state == 5)) {
            value = new VoltageValue();
            // The pin voltage is read before the vehicle voltage, whose Boolean flag and Short
            // value come back as a Pair.
            MyExport.shareReadPinVoltage();
            Pair pair = MyExport.readVehicleVoltage();
            if ((Boolean) pair.first) {
                Short vehicleVoltage = (Short) pair.second;
                value.valid = true;
                value.voltage = vehicleVoltage;
            }
        }
        return value;
    }

    /**
     * Tries to end with a connected current device: with none, the first listed channel is used; a
     * current device not of type 1, 8 or 32 counts as connected if it is running; a type 1, 8 or
     * 32 device that still detects its VCI is kept; otherwise the first listed channel replaces
     * it.
     */
    public final boolean connectFromList(ArrayList<VciChannel> channels, int retryCount) {
        boolean connected;
        VciChannel selected = vciManager.currentDevice;
        if (selected == null) {
            selected = channels.get(0);
            connected = vciManager.switchDevice(selected, true);
        } else {
            int type = selected.type;
            if (type != 1 && type != 8 && type != 32) {
                connected = selected.isRunning(true);
            } else if (selected instanceof UsbChannel
                    ? ((UsbChannel) selected).detectVci()
                    : ((app.comm.channel.VciChannel) selected).detectVci()) {
                if (channels.size() > 1) {
                    releaseTtyChannel(channels);
                }
                // The kept device is not a candidate for removal below, so selected is cleared.
                selected = null;
                connected = true;
            } else {
                VciChannel old = vciManager.currentDevice;
                selected = channels.get(0);
                connected = vciManager.switchDevice(selected, true);
                if (old != null) {
                    old.stop();
                }
            }
        }

        // Success resets the device and returns true at once.
        if (connected && vciManager.currentDevice != null) {
            vciManager.currentDevice.onReset();
            return connected;
        }

        // 最后一次重试仍失败时，从检测列表中移除该通道
        if (selected != null && retryCount == 1) {
            final VciDetector detector = host.vciDetector;
            if (selected.running.get()) {
                selected.stop();
            }
            synchronized (detector.channelLock) {
                detector.channels.remove(selected);
            }
        }
        return connected;
    }

    /**
     * Handles only IOException errors from the current device; errors from any other channel and
     * events without an IOException are ignored.
     */
    @Override
    public final void onDeviceReady(VciChannel channel, DetectResult event) {
        int type = channel.type;
        Exception error = event.error;
        final DiagnosisController state = this.diagnosisState;
        if (error != null && error instanceof IOException) {
            if (channel != vciManager.currentDevice) {
                Log.d("DiagnosticRunner", "bt channel disconnected,but current used channel is tty,so ignore it.");
                return;
            }
            Log.d("DiagnosticRunner", "vci has disconnected which use bt channel.");
            if (state != null) {
                final DiagnosisError disconnected = new DiagnosisError();
                // Error 10116 with the Bluetooth-disconnected text is left in codeText for later
                // reporting; runPackage clears it on the next start.
                disconnected.code = 10116;
                disconnected.text = "R.text.BLUETOOTH_DISCONNECTED";
                state.codeText = disconnected;
            }
            exitRequested.set(true);
            Log.d("DiagnosticRunner", "VCI channel disconnected,diagnostic app should exit.");
            state.vciConnected = false;
            final PtCtrlProcessor ctrl = controller;
            if (ctrl != null) {
                final BaseProcessor current = (BaseProcessor) ctrl.currentProcessor;
                // 正在显示结束提示或退出类消息时不再发送取消
                if (current != null && (current instanceof MessageHandler || current instanceof ReportEndHandler)) {
                    if (current instanceof ReportEndHandler) {
                        return;
                    }
                    final MsgMessage message = ((MessageHandler) current).lastMessage;
                    if (message != null) {
                        // Message flags 14 and 15 also suppress the cancel, as does a
                        // ReportEndHandler screen.
                        int flag = message.flag;
                        if (flag == 15 || flag == 14) {
                            return;
                        }
                    }
                }
            }
            // Stops the service's sending, which itself only happens while the davm service is
            // available.
            cancelVciSending();
        }
    }

    /**
     * Current device missing: the USB channel is used and, with more than one listed channel, the
     * first type-2 one is stopped; current not type 8: replaced by the USB channel and stopped;
     * current type 8 still detecting its VCI: kept, with its serial and type copied into
     * vciManager; otherwise the first listed channel replaces it.
     */
    public final void connectUsbChannel(UsbChannel usbChannel, ArrayList<VciChannel> channels) {
        final VciChannel current = vciManager.currentDevice;
        if (current == null) {
            vciManager.switchDevice(usbChannel, true);
            if (channels.size() > 1) {
                releaseTtyChannel(channels);
            }
        } else if (current.type != 8) {
            vciManager.switchDevice(usbChannel, true);
            current.stop();
        } else {
            UsbChannel currentUsb = (UsbChannel) current;
            if (currentUsb.detectVci()) {
                if (channels.size() > 1) {
                    releaseTtyChannel(channels);
                }
                // These copies feed the serial-number check in buildVciIfNecessary and the zoo
                // file choice in runPackage.
                vciManager.serialNumber = currentUsb.vciSerial;
                vciManager.lastMode = currentUsb.vciType;
            } else {
                VciChannel old = vciManager.currentDevice;
                vciManager.switchDevice(channels.get(0), true);
                if (old != null) {
                    old.stop();
                }
            }
        }

        if (vciManager.currentDevice != null) {
            vciManager.currentDevice.onReset();
        }
    }

    /**
     * Forwards VCI firmware progress to the listener when one is set.
     */
    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        if (listener != null) {
            listener.onVCIFirmwareUpgradeProgressChanged(progress);
        }
    }

    /**
     * Forwards zoo firmware progress to the listener when one is set.
     */
    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        if (listener != null) {
            listener.onZooFirmwareUpgradeProgressChanged(progress);
        }
    }

    /**
     * Forwards channel removal to the listener when one is set.
     */
    @Override
    public final void onDeviceRemoved(VciChannel channel) {
        Log.d("DiagnosticRunner", "vci channel opened!");
        int type = channel.type;
        if (listener != null) {
            listener.onDeviceRemoved(channel);
        }
    }

    /**
     * Only logs; the switch itself is handled by vciManager.
     */
    @Override
    public final void onDeviceSwitched(VciChannel oldChannel, VciChannel newChannel) {
        Log.d("DiagnosticRunner", "vci channel changed!");
    }

    /**
     * requestId is the input's key and type the index of the processor it is aimed at. Nothing is
     * sent while no package is set.
     */
    public final boolean sendRequestRaw(int requestId, int type, String[] params) {
        if (diagnosisState.packageInfo == null) {
            return false;
        }

        final UserInput message = new UserInput(params, requestId);
        message.index = type;
        controller.handleInput(message);
        return true;
    }

    /**
     * Asks the package manager for the package's info with the "DiagPackagePreRun" tag; on failure
     * dispatches a code-14 EndMessage with error 10112, keeping pkgName as appId unlike
     * runPackage, and returns false.
     */
    public final boolean checkPackageInfo(String pkgName) {
        if (!packageManager.getPackageInfo(pkgName, "DiagPackagePreRun")) {
            EndMessage msg = new EndMessage();
            msg.errorCode = 10112;
            msg.errorText = "R.text.CannotGetPackageInformation";
            msg.reportId = -1;

            diagnosisState.message.setAppId(pkgName);
            diagnosisState.message.setBody(JSON.toJSONString(msg));
            diagnosisState.message.setCode(14);

            if (diagnosisState.listener != null) {
                diagnosisState.listener.dispatchMessage(diagnosisState.message);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears the previous run's extras, stores the launch arguments by mode and returns
     * checkPackageInfo's result. Modes 1 and 2 read params without a null check, so they need at
     * least one and two entries.
     */
    public final boolean runDiagnosis(String pkgName, String label, int mode, String[] params) {
        boolean result = true;
        currentPackageName = pkgName;
        exitRequested.set(false);
        TextTriple triple = null;
        diagnosisState.extraArgs = null;
        diagnosisState.extraJson = null;
        diagnosisState.extraInfo = null;

        if (!TextUtils.isEmpty(label)) {
            diagnosisState.extraInfo = label;
        }

        if (mode == 1) {
            diagnosisState.mode = 1;
            // Mode 1 layout: params[0] goes to arg1 and the optional params[1] to arg3.
            if (params.length > 1) {
                diagnosisState.arg3 = params[1];
            }
            diagnosisState.arg1 = params[0];
            result = checkPackageInfo(pkgName);
        } else if (mode == 2) {
            diagnosisState.mode = 2;
            String serial = "";
            // Mode 2 layout: params[0] to arg1, params[1] to arg2, params[2] to arg3, and
            // params[3] is the VIN text parsed below.
            if (params.length > 2) {
                diagnosisState.arg3 = params[2];
            }

            String param = params[0];
            serial = params[1];
            String vinJson = null;
            if (params.length > 3) {
                vinJson = params[3];
            }

            diagnosisState.arg1 = param;
            diagnosisState.arg2 = serial;

            if (!TextUtils.isEmpty(vinJson) && !TextUtils.isEmpty(vinJson)) {
                // The VIN text needs at least two "key: value" lines, split at the first colon,
                // with keys matched case-insensitively. For example, "Model: A\nVIN: B" gives value =
                // "A" and unit = "B". Lines with nothing before the colon, and keys such as make or
                // model series, are ignored. Without usable text, hostInfo is null.
                String[] entries = vinJson.split("\n");
                if (entries != null && entries.length >= 2) {
                    triple = new TextTriple();
                    for (int i = 0; i < entries.length; i++) {
                        int index = entries[i].indexOf(":");
                        if (index > 0) {
                            String key = entries[i].substring(0, index).trim().toLowerCase(Locale.ENGLISH);
                            String value = entries[i].substring(index + 1).trim();
                            if (key.equals("model") || key.equals("vehicle type")) {
                                triple.value = value;
                            } else if (key.equals("model year") || key.equals("vehicle year")) {
                                triple.name = value;
                            } else if (key.indexOf("vin") > -1) {
                                triple.unit = value;
                            } else if (key.equals("make") || key.equals("model series")) {
                            } else if (key.equals("vehicle+ series")) {
                            }
                        }
                    }
                }
            }
            // Set even when null, so a previous run's vehicle info does not carry over.
            diagnosisState.hostInfo = triple;

            result = checkPackageInfo(pkgName);
        } else {
            // Default layout: params[0] to arg1, params[1] to arg3, params[2] as a delay and
            // params[3] to extraArgs.
            diagnosisState.mode = 0;
            if (params != null && params.length > 0) {
                diagnosisState.arg1 = params[0];
                if (params.length > 1) {
                    diagnosisState.arg3 = params[1];
                }
                if (params.length > 2 && !TextUtils.isEmpty(params[2])) {
                    try {
                        // A numeric delay switches to mode 3, e.g. "1500" gives 1500 ms and mode
                        // 3; "abc" leaves mode 0 with delay 0.
                        diagnosisState.delayMillis = Long.valueOf(params[2]);
                        diagnosisState.mode = 3;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        diagnosisState.delayMillis = 0L;
                    }
                }
                if (params.length > 3 && !TextUtils.isEmpty(params[3])) {
                    diagnosisState.extraArgs = params[3];
                }
            }

            result = checkPackageInfo(pkgName);
        }

        return result;
    }

    /**
     * Like runDiagnosis's default mode, but arg1 comes from param1, packageArg1 and packageArg2
     * from param2 and param3, and param4 sets the delay without changing the mode; params[0] is
     * not read. Returns nothing, though a failed check still reaches the listener as a code-14
     * message.
     */
    public final void runPackageTryout(String pkgName, String param1, String param2, String param3, String param4, String[] params) {
        currentPackageName = pkgName;
        exitRequested.set(false);
        diagnosisState.extraArgs = null;
        diagnosisState.extraJson = null;
        diagnosisState.packageArg1 = param2;
        diagnosisState.packageArg2 = param3;
        diagnosisState.extraInfo = null;
        diagnosisState.mode = 0;
        diagnosisState.arg1 = param1;
        if (!TextUtils.isEmpty(param4)) {
            diagnosisState.delayMillis = Long.valueOf(param4);
        }

        if (params.length > 0) {
            if (params.length > 1) {
                diagnosisState.arg3 = params[1];
            }
            // A numeric params[2] overrides the delay from param4 and switches to mode 3.
            if (params.length > 2 && !TextUtils.isEmpty(params[2])) {
                try {
                    diagnosisState.delayMillis = Long.valueOf(params[2]);
                    diagnosisState.mode = 3;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    diagnosisState.delayMillis = 0L;
                }
            }
        }

        checkPackageInfo(pkgName);
    }

}
