package com.draronex.appcore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.report.ReportDao;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.settings.StateTracker;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.JavascriptEvent;
import com.peldatix.RestartTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.backup.BackupWriter;
import app.comm.channel.FilePacket;
import app.comm.channel.LegacyVciDetector;
import app.comm.channel.UsbDeviceManager;
import app.diag.InstallEvent;
import app.diag.LocalPackageCache;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.LocationPaths;
import app.diagnosis.storage.UiPaths;
import app.files.FileUtils;
import app.hotspot.HotspotController;
import app.mireza.MireZa;
import app.ota.ChannelWorker;
import app.ota.OtaUpdateTask;
import app.pelnezo.DavmClient;
import app.plugin.AppUpdater;
import app.plugin.DiagnosticUpdater;
import app.plugin.ProfileSyncManager;
import app.plugin.ServiceWorker;
import app.plugin.SessionManager;
import app.plugin.VersionUpdater;
import bluetooth.BleVciScanner;
import patch.PatchManager;
import vci.detect.VciChannel;
import vci.detect.VciDetector;
import vin.install.BroadcastInstallHandler;
import vin.install.FlagState;
import app.comm.channel.DeviceListener;
import app.plugin.UpdateListener;
import app.service.ServiceClient;
import app.service.ServiceClientListener;
import com.draronex.appcore.bralevia.BraleViaTaskHandler;
import com.draronex.appcore.database.WelmeRexModel;
import com.peldatix.JavascriptEvents;
import java.util.List;
import mark.PackageMark;
import socket.SocketBean;
import app.plugin.ServiceResultHolder;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.PackageCallbacks;
import vci.callback.ValueListener;
import vci.detect.DetectResult;

/**
 * The application core: created once by the start page with the settings tracker, it holds the
 * app's services, starts them in initialize() and routes engine notifications, diagnostic
 * messages and device events to the front end bridge.
 */
public class AppCore implements AppCoreListener, vci.detect.ChannelListener {

    public static AppCore instance;
    public static Context context;

    /** The settings tracker of the application. */
    public final StateTracker settings;

    /** Cloud session; also the heartbeat host of the DAVM session. */
    public SessionManager packageUpdater;
    public SessionManager session;
    public SessionManager davmHost;
    public AppUpdater appUpdater;
    public DiagnosticUpdater diagnosticUpdater;
    public VersionUpdater versionUpdater;
    public ProfileSyncManager profileSyncManager;
    public ServiceWorker locationWorker;

    public DiagnosticPackageUpdater updater;
    public DiagnosticRunner diagnosisRunner;
    public DiagnosticRunner runner;
    public DiagnosticPackageManager packageManager;
    public DiagnosticPackageManager packageRegistry;
    public LocalPackageCache packageLoader;
    public PackageMenu packageMenu;
    public PackageCleaner packageCleaner;
    public UninstallListener uninstallListener;

    public DavmClient davmDummyServiceClient;
    public app.download.DownloadScheduler downloadScheduler;
    /** The serial firmware upgrade of the VCI (mode 0): message 0 upgrades the connected VCI from its local file. */
    public app.download.DownloadScheduler firmwareUpgrader;
    /** The plugin's download service client; set by the plugin when it starts. */
    public download.service.DownloadScheduler downloadServiceClient;
    public CloudService cloudService;

    public VciDetector vciDetector;
    /** Binds a Bosch VDI to the device's hotspot by its serial (message 0) and binds it again at the start (message 1). */
    public ChannelWorker vdiBinder;
    /** Hands the Bluetooth state broadcasts to handleWhat (type 2). */
    public ChannelWorker bluetoothWatcher;
    /** Screen on/off: the Wi-Fi lock, and onValue pauses or resumes detection. */
    public app.wifi.WifiLockController screenWatcher;
    public Device device;
    public BackupWriter backupWriter;
    public BraleViaTaskHandler braleViaTaskHandler;
    public com.draronex.appcore.bpic.BpicManager bpicManager;
    public com.draronex.appcore.report.ReportDataUploader reportUploader;
    public AdasManager adasManager;
    public MireZa mireZa;
    public OtaUpdateTask otaUpdateTask;
    public PatchManager uiVersionInfo;
    public Config config;
    public AppComponents appComponents;
    public AppManager appManager;
    public Controller controller;
    public DataSync dataSync;
    public StartupTasks startupTasks;
    public RemoteDatabase vinDatabase;
    public RemoteDatabase vehicleDatabase;
    public FileLocator fileLocator;
    public LocationSource locationSource;
    public Manager manager;

    /** The front end bridge of the Cordova plugin; set by the plugin when it starts. */
    public DiagnosticEventBridge eventBridge;
    public final ArrayList<DavmClient> clients = new ArrayList<>();

    public AppCore(StateTracker settings) {
        this.settings = settings;
        context = settings.context.getApplicationContext();
        instance = this;
    }

    /**
     * Creates the services the callers reach through this object and starts them.
     */
    public void initialize() {
        Log.d("AppCore", "initialize");
        SessionManager sessionManager = new SessionManager(1);
        sessionManager.settings = settings;
        this.packageUpdater = sessionManager;
        this.session = sessionManager;
        this.davmHost = sessionManager;

        this.appUpdater = new AppUpdater(2);
        this.appUpdater.settings = settings.state;
        this.appUpdater.config = settings;
        this.diagnosticUpdater = new DiagnosticUpdater(3);
        this.diagnosticUpdater.settings = settings.state;
        this.versionUpdater = new VersionUpdater(5);
        this.versionUpdater.context = context;
        this.versionUpdater.settings = settings.state;
        this.profileSyncManager = new ProfileSyncManager(4);
        this.locationWorker = new ServiceWorker(0);
        this.locationWorker.settings = settings;
        // the cloud workers act on each login result of the session
        sessionManager.addListener(this.appUpdater);
        sessionManager.addListener(this.diagnosticUpdater);
        sessionManager.addListener(this.versionUpdater);
        sessionManager.addListener(this.profileSyncManager);
        sessionManager.addListener(this.locationWorker);
        // AppCore hears what the workers report: the update list, the profile sync, the UI check
        // and the location report
        synchronized (this.diagnosticUpdater.listeners) {
            this.diagnosticUpdater.listeners.add(this);
        }
        synchronized (this.profileSyncManager.listeners) {
            this.profileSyncManager.listeners.add(this);
        }
        synchronized (this.versionUpdater.listeners) {
            this.versionUpdater.listeners.add(this);
        }
        this.locationWorker.addListener(this);

        this.config = new Config();
        this.config.key = UiPaths.uiDir(context);
        this.uiVersionInfo = new PatchManager(this);

        this.packageManager = new DiagnosticPackageManager(context, this);
        this.packageRegistry = this.packageManager;
        this.packageLoader = new LocalPackageCache(0);
        this.packageLoader.appCore = this;
        this.packageMenu = new PackageMenu();
        this.packageCleaner = new PackageCleaner();
        this.uninstallListener = new UninstallListener();

        this.davmDummyServiceClient = new DavmClient();
        this.davmDummyServiceClient.appCore = this;
        // the in-process DAVM service: the run, send, ctrl and stop calls of the diagnosis go to it
        this.davmDummyServiceClient.connect(context);
        // the download log reporter (mode 2): the package updater hands it the download records
        this.downloadScheduler = new app.download.DownloadScheduler(2);
        this.downloadScheduler.source = new app.backup.DiagnosticDao(0);
        this.downloadScheduler.holder = this;
        this.cloudService = new CloudService();
        this.firmwareUpgrader = new app.download.DownloadScheduler(0);
        this.firmwareUpgrader.source = context;
        this.firmwareUpgrader.holder = this;

        LegacyVciDetector detector = new LegacyVciDetector("VCIDetector");
        detector.settings = settings.state.productInfo;
        this.vciDetector = detector;
        // a VCI found by the detector (or a diagnosis) gets its firmware upgraded when the local file is newer
        detector.addChannelListener(this);
        BleVciScanner scanner = new BleVciScanner(0);
        scanner.app = this;
        this.device = new Device(scanner);
        // the hotspot binding: the broadcast search finds the bound VDI's address; both report to AppCore
        BroadcastInstallHandler vdiSearch = new BroadcastInstallHandler();
        vdiSearch.listener = this;
        vdiSearch.holder = settings.state;
        this.vdiBinder = new ChannelWorker("BoschVdiBinder", 1);
        this.vdiBinder.owner = vdiSearch;
        this.vdiBinder.target = settings.state;
        this.vdiBinder.items = new ArrayList<AppCoreListener>();
        this.vdiBinder.addListener(this);
        HotspotController.getInstance().service = this;
        this.bluetoothWatcher = new ChannelWorker("BluetoothStateWatcher", 2);
        this.bluetoothWatcher.owner = context;
        this.bluetoothWatcher.target = this;
        this.bluetoothWatcher.items = new BluetoothStateReceiver(this.bluetoothWatcher);
        this.screenWatcher = new app.wifi.WifiLockController(0);
        this.screenWatcher.wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.screenWatcher.screenOn = new java.util.concurrent.atomic.AtomicBoolean(true);
        this.screenWatcher.lockTarget = this;
        this.screenWatcher.appCore = this;

        this.backupWriter = new BackupWriter(1);
        this.backupWriter.settings = settings;
        // each login of the session starts a backup run (version info, diagnosis events, backup rows)
        sessionManager.addListener(this.backupWriter);
        this.bpicManager = new com.draronex.appcore.bpic.BpicManager();
        this.bpicManager.appContext = this;
        this.bpicManager.settings = settings.state;
        // the BPIC sources are fetched again after each login of the session
        sessionManager.addListener(result -> requestBpic());
        this.reportUploader = new com.draronex.appcore.report.ReportDataUploader(this);
        this.adasManager = new AdasManager();
        this.braleViaTaskHandler = new BraleViaTaskHandler(this);
        this.braleViaTaskHandler.addListener(this);
        this.mireZa = new MireZa();
        this.otaUpdateTask = new OtaUpdateTask(context, settings.state.productInfo);

        this.diagnosisRunner = new DiagnosticRunner(this, this);
        this.runner = this.diagnosisRunner;
        this.diagnosisRunner.usbHandler = this;
        this.updater = new DiagnosticPackageUpdater(this, DiagnosisPaths.draronexDir(context));
        this.updater.callbacks.add(this);

        this.appComponents = new AppComponents();
        // the plugin's report actions use the report store of the runner
        this.appComponents.dbHolder.reportDao = this.diagnosisRunner.diagnosisState.reportDao;
        this.appManager = new AppManager();
        this.controller = new Controller();
        this.dataSync = new DataSync();
        this.startupTasks = new StartupTasks();
        this.vinDatabase = new RemoteDatabase("vin");
        this.vehicleDatabase = new RemoteDatabase("vehicle");
        this.fileLocator = new FileLocator();
        this.locationSource = new LocationSource();
        this.manager = new Manager();

        sessionManager.start();
        this.backupWriter.start();
        this.packageLoader.start();
        this.downloadScheduler.start();
        // USB attach and detach reach the shared controller and its listeners (DiagnosticRunner)
        UsbDeviceManager.init(context);
        this.vciDetector.start();
        this.vdiBinder.start();
        this.vdiBinder.getHandlerOrNull().sendEmptyMessage(1);
        this.bluetoothWatcher.start();
        this.screenWatcher.start();
        this.locationWorker.start();
        // the log collector records this process's log and uploads the earlier ones (it reads
        // AppCore.instance when it is created); MainActivity stops it when it is destroyed
        context.startService(new Intent(context, com.draronex.appcore.log.AppLogsCollector.class));
    }

    /** Asks the BPIC manager for the picture sources of the cloud. */
    public void requestBpic() {
        com.draronex.appcore.bpic.BpicManager manager = this.bpicManager;
        if (manager == null) {
            return;
        }
        if (!manager.running.get()) {
            manager.start();
        }
        android.os.Handler handler = manager.getHandlerOrNull();
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /** Hands a diagnostic message of the running package to the front end. */
    public void dispatchMessage(DiagnosticMessage message) {
        DiagnosticEventBridge bridge = this.eventBridge;
        if (bridge != null) {
            bridge.onMessage(message);
        }
    }

    /**
     * An engine notification: type 120 carries a screen packet for the processors, the others
     * are framework messages (code 3 ends the run) that go to the front end as they are.
     */
    public void dispatchNotification(DavmClient client, DummyDAVMNotification notification) {
        byte[] content = notification.getMessageContent() instanceof byte[]
                ? (byte[]) notification.getMessageContent() : new byte[0];
        DiagnosticRunner runner = this.diagnosisRunner;
        if (notification.getMessageType() == NativeMessage.MESSAGE_TYPE_LEGACY_BASE) {
            FilePacket packet = FilePacket.parse(276, content);
            if (packet != null && runner != null) {
                runner.controller.dispatchDummy(client, packet, notification);
                // a type-14 packet ends the run: the engine is freed for the next one
                if (packet.getHeader().getFixedHeader().getType() == 14) {
                    runner.stopEngine();
                }
            }
            return;
        }
        if (notification.getMessageCode() == 3 && runner != null) {
            runner.stopEngine();
        }
        DiagnosticMessage message = new DiagnosticMessage();
        message.setAppId(notification.getAppId());
        message.setCode(notification.getMessageCode());
        message.setBody(new String(content, StandardCharsets.UTF_8));
        dispatchMessage(message);
    }

    public void attachClient(DavmClient client) {
        synchronized (clients) {
            if (!clients.contains(client)) {
                clients.add(client);
            }
        }
        client.appCore = this;
    }

    /** The bound VDI was found on the hotspot (true), or the hotspot closed or lost it (false). */
    public void handleAppState(boolean available) {
        Log.d("AppCore", "VDI available: " + available);
        refreshChannelState();
    }

    public void handleUsbDevice(UsbDevice device, boolean attached) {
        VciDetector detector = this.vciDetector;
        if (detector == null) {
            return;
        }
        if (attached) {
            detector.postDetect(0);
        } else {
            detector.detectNow();
        }
        refreshChannelState();
    }

    /** Messages of the channel worker that nobody else handles: a channel state change. */
    public void handleWhat(int what) {
        refreshChannelState();
    }

    /** The result of a VDI bind: enabled when a serial other than all zeros was bound. */
    public void onFlagState(FlagState flagState) {
        notifyFrontEnd(JavascriptEvents.EVENT_BOCSH_VDI_BIND, flagState);
    }

    /** Screen on (0) / off (1), as ScreenReceiver reports it: detection pauses while the screen is off. */
    public void onValue(int value) {
        VciDetector detector = this.vciDetector;
        if (detector == null) {
            return;
        }
        if (value == 0) {
            detector.resumeDetect();
        } else {
            detector.pauseDetect();
        }
    }

    /** A VCI channel was added: the serial firmware upgrade runs when the VCI's local firmware file is newer. */
    @Override
    public void onChannelAdded(ArrayList channels, int type) {
        app.download.DownloadScheduler upgrader = this.firmwareUpgrader;
        if (upgrader == null || upgrader.running.get()) {
            return;
        }
        upgrader.target = null;   // the VCI's version is read anew
        com.draronex.appcore.vci.VCIInformation info = upgrader.loadVciInformation();
        if (info.localFwVersion > info.vciFwVersion && upgrader.start()) {
            // the front end hears the result (VCI_FW_UPGRADE)
            upgrader.worker = new ArrayList<>(eventBridge == null ? java.util.Collections.emptyList()
                    : java.util.Collections.singletonList(eventBridge));
            upgrader.getHandlerOrNull().sendEmptyMessage(0);
        }
    }

    @Override
    public void onChannelRemoved(ArrayList channels, int type) {
    }

    public void onVCIFirmwareUpgradeProgressChanged(int progress) {
        notifyFrontEnd("VCI_FIRMWARE_UPGRADE_PROGRESS", progress);
    }

    public void onZooFirmwareUpgradeProgressChanged(int progress) {
        notifyFrontEnd("ZOO_FIRMWARE_UPGRADE_PROGRESS", progress);
    }

    public void onDeviceRemoved(VciChannel channel) {
        refreshChannelState();
    }

    /** A copy-install started (errorCode 0, no file) or ended. */
    public void postEvent(InstallEvent event) {
        DiagnosticEventBridge bridge = this.eventBridge;
        if (bridge != null) {
            bridge.sendInstallResult(event.archiveFile, event.errorCode, event.action, true);
        }
    }

    /** Ends the data-stream work of the running diagnosis: its CSV and CDS recordings stop. */
    public void shutdown() {
        DiagnosticRunner runner = this.diagnosisRunner;
        if (runner != null) {
            runner.stopSession();
            if (runner.diagnosisState.hexStore != null) {
                runner.stopCdsRecording();
            }
        }
    }

    /** Stops the engine and the services that initialize() started. */
    public void stopServices() {
        if (diagnosisRunner != null) {
            diagnosisRunner.stopEngine();
        }
        if (locationWorker != null) locationWorker.stop();
        if (bpicManager != null) bpicManager.stop();
        if (reportUploader != null) reportUploader.stop();
        if (vciDetector != null) vciDetector.stop();
        if (vdiBinder != null) vdiBinder.stop();
        if (bluetoothWatcher != null) bluetoothWatcher.stop();
        if (screenWatcher != null) screenWatcher.stop();
        if (downloadScheduler != null) downloadScheduler.stop();
        if (firmwareUpgrader != null) firmwareUpgrader.stop();
        if (packageLoader != null) packageLoader.stop();
        if (backupWriter != null) backupWriter.stop();
        if (packageUpdater != null) packageUpdater.stop();
    }

    public void refreshChannelState() {
        DiagnosticEventBridge bridge = this.eventBridge;
        if (bridge != null && bridge.applicationPlugin != null) {
            bridge.applicationPlugin.refreshChanneState();
        }
    }

    public void notifyFrontEnd(String code, Object data) {
        DiagnosticEventBridge bridge = this.eventBridge;
        if (bridge == null) {
            return;
        }
        JavascriptEvent<Object> event = new JavascriptEvent<>();
        event.setCode(code);
        event.setFrom("AppCore");
        event.setData(data);
        bridge.sendToJs(event.toString());
    }

    /** The Bluetooth VCI of the device: a scan for it runs on an activated device. */
    public static final class Device {
        public final BleVciScanner scanner;

        public Device(BleVciScanner scanner) {
            this.scanner = scanner;
        }

        public void startScan() {
            scanner.start();
        }
    }

    /** The ADAS activation of the device, as the profile store keeps it. */
    public static final class AdasManager {
        public com.draronex.settings.AdasProfile getAdasProfile() {
            return com.draronex.settings.ApplicationProfileStore.adasProfile;
        }
    }

    /** The key of the embedded UI: the folder it is extracted to. */
    public static final class Config {
        public Object key;
        /** The VCI channel mode and the feature flag that the engine asks for (queries 7 and 23). */
        public int channelMode;
        public boolean featureEnabled;
    }

    public static final class DbHolder {
        public ReportDao reportDao = new ReportDao();
    }

    public static final class AppComponents {
        public DbHolder dbHolder = new DbHolder();
    }

    /** The package menu is the root node of the local package cache. */
    public final class PackageMenu {
        public com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode getRootMenuNode() {
            return packageLoader.getRootNode();
        }
    }

    /** Drops a removed package from the local cache. */
    public final class PackageCleaner {
        public void remove(String packageName) {
            packageLoader.scheduleReload(packageName);
        }
    }

    public final class UninstallListener {
        public void onUninstalled(String softCode) {
            Log.d("AppCore", "package uninstalled: " + softCode);
            packageLoader.scheduleReload(softCode);
            if (eventBridge != null) {
                eventBridge.sendLocalPackageList();
            }
        }
    }

    public final class CloudService {
        public com.draronex.diagnostic.fwcom.servicedriver.download.Strategy strategyInfo;

        public void checkForUpdates() {
            if (diagnosticUpdater != null) {
                diagnosticUpdater.start();
            }
        }
    }

    /** Starts an installed companion app by its id, with a path and extras. */
    public final class AppManager {
        public boolean startApp(String appId, String path, int flags, String[] args) {
            // the id of a companion app (not a virtual one) is its package name
            String packageName = appId;
            PackageManager pm = context.getPackageManager();
            Intent intent = TextUtils.isEmpty(packageName) ? null : pm.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return DiagnosticAppHelper.launchAppIfInstalled(AppCore.this, appId);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
            if (!TextUtils.isEmpty(path)) {
                // a file:// URI may not leave the app: the file goes as a content URI, readable by the app
                intent.setData(FileProvider.getUriForFile(context, context.getPackageName(), new File(path)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("path", path);
            }
            if (args != null && args.length > 0) {
                intent.putExtra("args", args);
            }
            context.startActivity(intent);
            return true;
        }
    }

    /** Restarts the app: the services are stopped and the process ends. */
    public final class Controller {
        public void restart() {
            stopServices();
            new Thread(new RestartTask(1)).start();
        }
    }

    /** Syncs the profile with the cloud. */
    public final class DataSync {
        public void sync() {
            if (profileSyncManager != null) {
                profileSyncManager.start();
            }
        }
    }

    /** The cloud workers that start once the main page is loaded. */
    public final class StartupTasks {
        public void start() {
            appUpdater.start();
            versionUpdater.start();
            diagnosticUpdater.start();
            profileSyncManager.start();
        }
    }

    /** A local database (VIN or vehicle) whose newer version is checked for in the cloud. */
    public final class RemoteDatabase {
        public final String name;

        public RemoteDatabase(String name) {
            this.name = name;
        }

        public void checkRemoteVersion() {
            Log.d("AppCore", "check remote version of " + name + " database");
            cloudService.checkForUpdates();
        }
    }

    public final class FileLocator {
        /** The product manual (PDF) kept in the downloads folder. */
        public String getPdfFileUrl() {
            File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().toLowerCase().endsWith(".pdf")) {
                        return file.getAbsolutePath();
                    }
                }
            }
            return "";
        }
    }

    /** The last location the location broadcast saved (BootReceiver). */
    public final class LocationSource {
        public String getPositionJson() {
            String path = LocationPaths.internalLocationFile(context);
            String text = new File(path).exists() ? FileUtils.readText(new File(path), "UTF-8") : null;
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            try {
                return JSONObject.parseObject(text).toJSONString();
            } catch (Exception e) {
                return text;
            }
        }
    }

    /** Recording of the data stream of the running package: the CSV, and the .cds that the player plays. */
    public final class Manager {
        public boolean startRecord() {
            return diagnosisRunner.startCsvLog() && diagnosisRunner.startCdsRecording();
        }

        public String getRecordPath() {
            if (diagnosisRunner.diagnosisState.hexStore != null) {
                diagnosisRunner.stopCdsRecording();
            }
            return diagnosisRunner.stopCsvLogAndGetPath();
        }
    }

    // ------------------------------------------------------------ listener callbacks

    /**
     * The update list of DiagnosticUpdater: the package updater sets up its run from it and
     * reports the states (updaterStateListPrepared).
     */
    @Override
    public void onResult(OperatingResult result) {
        if (result == null || result.ErrorCode != 0) {
            // the update check failed: the front end gets the error, as checkDiagnosticPackage sends it
            JSONObject data = new JSONObject();
            data.put("errorCode", result == null ? -1 : result.ErrorCode);
            data.put("errorText", result == null ? null : result.Message);
            notifyFrontEnd(JavascriptEvents.EVENT_LOAD_DIAGNOSIS_PACKAGE_RESULT, data);
            return;
        }
        DiagnosticPackageUpdater updater = this.updater;
        if (updater != null) {
            updater.refreshPackageList((List) result.Result, new ArrayList());
        }
    }

    /**
     * A download of the plugin's download service moved on: BraleVia files go to their task
     * handler, the others to the package updater (which takes its own service's notifications).
     */
    public void onDownloadNotification(DownloadTask task, DownloadNotification notification) {
        if (notification == null) {
            return;
        }
        if (BraleViaTaskHandler.SERVICE_NAME.equals(notification.getServiceName())) {
            if (braleViaTaskHandler != null) {
                braleViaTaskHandler.onDownloadNotified(task, notification);
            }
        } else if (updater != null) {
            updater.onDownloadNotification(notification);
        }
    }

    /** The diagnosis package service (dpack) is bound. */
    @Override
    public void onConnected() {
        settings.state.serviceAvailable = true;
        if (packageLoader != null) {
            // a miss loads the package tree (requestLoad asks for one package by its id)
            packageLoader.getCulture();
        }
    }

    @Override
    public void onDisconnected() {
        settings.state.serviceAvailable = false;
    }

    @Override
    public void onPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification) {
        // the answer to DiagnosticRunner.checkPackageInfo (invoke id "DiagPackagePreRun") starts the run
        if ("DiagPackagePreRun".equals(notification.getInvokeId())) {
            diagnosisRunner.runPackage(packageInfo);
        }
        postToPackageCache(1990, notification);
    }

    @Override
    public void onPackageTree(DiagnosticPackageMenuNode node, DiagnosticPackageServiceNotification notification) {
        postToPackageCache(1987, notification);
    }

    @Override
    public void onInstallPreparing(DiagnosticPackageInstallerEventArguments eventArguments) {
        notifyFrontEnd("BATCH_INSTALL_STATE", eventArguments);
    }

    @Override
    public void onInstallProgress(DiagnosticPackageInstallerEventArguments eventArguments) {
        notifyFrontEnd("BATCH_INSTALL_STATE", eventArguments);
    }

    @Override
    public void onInstallResult(String applicationId, String uri, boolean isUpdate, boolean success, int errorCode, String errorText) {
        JSONObject data = new JSONObject();
        data.put("applicationId", applicationId);
        data.put("uri", uri);
        data.put("isUpdate", isUpdate);
        data.put("state", success);
        data.put("errorCode", errorCode);
        data.put("errorText", errorText);
        notifyFrontEnd("PACKAGE_INSTALL_RESULT", data);
        if (success) {
            postToPackageCache(1991, null);
        }
        // a package of the update run: its state ends with the install's result
        DiagnosticPackageUpdater updater = this.updater;
        java.util.Map states = updater == null ? null : updater.remoteStates;
        RemotePackageState state = states == null || applicationId == null ? null : (RemotePackageState) states.get(applicationId);
        // a refused install names no package: its file is the one the updater handed to the install
        if (state == null && states != null && uri != null) {
            for (Object each : states.values()) {
                if (uri.equals(updater.getPackageFilePath((RemotePackageState) each))) {
                    state = (RemotePackageState) each;
                }
            }
        }
        if (state != null) {
            state.setErrorCode(success ? 0 : errorCode);
            state.setErrorText(errorText);
            updater.onStateProcessed(state);
        }
    }

    @Override
    public void onOtherCompleted(DiagnosticPackageInstallerEventArguments eventArguments) {
        notifyFrontEnd("BATCH_INSTALL_STATE", eventArguments);
    }

    @Override
    public void onUninstallResult(String applicationId, int errorCode, String errorText, boolean success) {
        JSONObject data = new JSONObject();
        data.put("applicationId", applicationId);
        data.put("state", success);
        data.put("errorCode", errorCode);
        data.put("errorText", errorText);
        notifyFrontEnd("PACKAGE_UNINSTALL_RESULT", data);
        if (success) {
            postToPackageCache(1988, applicationId);
        }
    }

    /** Hands a package service event to the handler of the local package cache. */
    private void postToPackageCache(int what, Object obj) {
        LocalPackageCache cache = this.packageLoader;
        if (cache != null && cache.handler != null) {
            cache.handler.sendMessage(cache.handler.obtainMessage(what, obj));
        }
    }

    @Override
    public void onServiceConnected(ServiceClient client) {
        Log.d("AppCore", "service connected: " + client);
    }

    @Override
    public void onServiceDisconnected(ServiceClient client) {
        Log.d("AppCore", "service disconnected: " + client);
    }

    @Override
    public void onServiceResult(ServiceClient client, ServiceInvokeNotification message) {
        notifyFrontEnd("SEND_DATA", message);
    }

    @Override
    public void updaterStateListPrepared(ArrayList states) {
        notifyFrontEnd(JavascriptEvents.EVENT_UPGRADE_LIST_PREPARED, RemotePackageState.toArrayString(states));
    }

    /** The state queue of the updater sends the changes to the front end itself. */
    @Override
    public void updaterStatesChanged(ArrayList states) {
    }

    @Override
    public void onDeviceReady(VciChannel device, DetectResult result) {
        refreshChannelState();
    }

    @Override
    public void onDeviceSwitched(VciChannel oldChannel, VciChannel newChannel) {
        refreshChannelState();
    }

    @Override
    public void onAutoCheckPackageResult(StateResult result) {
        notifyFrontEnd("ECU_DATA_USER_SCORE", result);
    }

    @Override
    public void onDownloadNotified(DownloadTask task, DownloadNotification notification) {
        notifyFrontEnd("DOWNLOAD_PROGRESS_RESULT", notification);
    }

    @Override
    public void onCheckResult(StateResult result) {
        notifyFrontEnd("ECU_DATA_UPDATA_BACKUPS", result);
    }

    @Override
    public void onUploadResult(StateResult result) {
        notifyFrontEnd("ECU_DATA_BACKUPS", result);
    }

    @Override
    public void onLocalFilesResult(StateResult result) {
        notifyFrontEnd("ECU_DATA_BACKUPS", result);
    }

    @Override
    public void onQcFileListResult(OperatingResult result) {
        notifyFrontEnd("ECU_DATA_LIST_FILE", result);
    }

    @Override
    public void onFileListResult(StateResult result) {
        notifyFrontEnd("ECU_DATA_LIST_FILE", result);
    }

    // ------------------------------------------------------------ AppCoreListener

    @Override
    public void started() {
        Log.d("AppCore", "started");
    }

    @Override
    public void notifyPackageMarkIdentity(PackageMark mark) {
        Log.d("AppCore", "package mark: " + mark);
    }

    @Override
    public void onConnect(DavmClient service) {
        attachClient(service);
        settings.state.serviceAvailable = true;
    }

    @Override
    public void onServiceDisconnected(DavmClient service) {
        synchronized (clients) {
            clients.remove(service);
        }
        settings.state.serviceAvailable = false;
    }

    @Override
    public void onCheckedPackages(OperatingResult response) {
        onResult(response);
    }

    @Override
    public void onDataReceived(byte[] buffer, int offset, int size) {
        Log.d("AppCore", "data received: " + size + " bytes");
    }

    @Override
    public void onServiceInvoke(DavmClient davmService, ServiceInvokeNotification notification) {
        notifyFrontEnd(JavascriptEvents.EVENT_SEND_DATA, notification);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        refreshChannelState();
    }

    /** The session query of the service worker ran (its holder carries nothing). */
    @Override
    public void notifyServiceResult(ServiceResultHolder response) {
        Log.d("AppCore", "service result");
    }

    @Override
    public void receiveDiagnosticMessage(DiagnosticMessage message) {
        dispatchMessage(message);
    }

    @Override
    public void onDState(int state) {
        Log.d("AppCore", "DAVM state " + state);
    }

    @Override
    public void onStateResult(StateResult result) {
        notifyFrontEnd(JavascriptEvents.EVENT_SEND_DATA, result);
    }

    @Override
    public void onInstallStateChanged(InstallEvent args) {
        postEvent(args);
    }

    @Override
    public void onNoticeDataReceived() {
        Log.d("AppCore", "notice data received");
    }

    @Override
    public void onMarkChanged(WelmeRexModel models) {
        Log.d("AppCore", "vehicle/package mark models changed");
    }

    @Override
    public void onSocketData(SocketBean bean) {
        Log.d("AppCore", "socket data: " + bean);
    }

    @Override
    public void onLocationReported(boolean reported) {
        Log.d("AppCore", "location reported: " + reported);
    }

    @Override
    public void onProfileSynced() {
        Log.d("AppCore", "profile synced");
    }

    /** A newer UI package found by VersionUpdater goes to the front end, which offers it. */
    @Override
    public void onUIPackageChecked(StateResult result) {
        notifyFrontEnd(JavascriptEvents.EVENT_CHECK_SERVICE_UI, result);
    }
}
