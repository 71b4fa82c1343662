package com.peldatix;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.localvin.VinUploader;
import com.draronex.appcore.report.ReportDao;
import com.draronex.appcore.thirdservice.FaultCodeFinder;
import com.draronex.appcore.thirdservice.QRCodeHelper;
import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.dcloud.HttpClientUtils;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.NetPadCloudUpgradeService;
import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.BraleViaListResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.oem.fca.FCAAutoAuthSvc;
import com.draronex.dcloud.oem.fca.model.FCABaseResult;
import com.draronex.dcloud.oem.fca.model.FCALoginResult;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;
import com.peldatix.selftest.SelfTestListener;
import com.peldatix.selftest.SelfTester;
import com.peldatix.vinscan.VinScanner;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bluetooth2.BleClient;
import app.bluetooth2.ScanCallback;
import app.comm.channel.ConnectionTask;
import app.comm.channel.OtaUpgrader;
import app.comm.channel.PortResolver;
import app.comm.channel.TaskRunnable;
import app.ota.OtaUpdateTask;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.UiPaths;
import app.files.FileUtils;
import app.handler.DataStreamPlayer;
import app.vci.VciController;
import download.service.DownloadScheduler;
import vin.install.BroadcastInstallHandler;
import wifi.WifiWorker;

/**
 * The Cordova plugin of the web UI. execute() hands each action to its body on Cordova's thread
 * pool (through the com.peldatix task runnables); results go back on the action's callback or,
 * for events, on the kept event callback that the UI registers with "registerEvent".
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin {

    private static final String TAG = "PluginCore";
    public static final int REQUEST_PICK_IMAGE = 2987;
    public static final int REQUEST_SCAN_CODE = 2988;

    /** The application core, created by the start page. */
    public static AppCore applicationContext;
    /** The plugin of the running activity; used by the actions that take no plugin. */
    public static DiagnosticApplicationPlugin instance;

    public CordovaInterface myCordova;
    public DiagnosticApplication myApplication;
    public DiagnosticEventBridge iApplicationContextCallback;
    public MessageDispatchHandler mainThreadHandler;
    public DownloadScheduler downloadTaskManager;
    public CallbackContext eventCallbackContext;
    public CallbackContext mediaCallbackContext;
    public CallbackContext barcodeCallbackContext;

    public DataStreamPlayer dataStreamPlayer;
    /** The Wi-Fi state and scan results of the open Wi-Fi system, sent to the UI as events. */
    public final WifiWorker wifiWorker = new WifiWorker();
    public SelfTester selfTester;
    public final AtomicBoolean exporting = new AtomicBoolean(false);

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
        this.myCordova = cordova;
        Activity activity = cordova.getActivity();
        this.myApplication = (DiagnosticApplication) activity.getApplication();
        this.iApplicationContextCallback = new DiagnosticEventBridge(this, cordova, applicationContext);
        this.downloadTaskManager = new DownloadScheduler(this.iApplicationContextCallback);
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            this.mainThreadHandler = mainActivity.getMainThreadHandler();
            mainActivity.setApplicationPlugin(this);
        }
        if (this.mainThreadHandler == null) {
            this.mainThreadHandler = new MessageDispatchHandler();
        }
        attachApplicationContext();
        Log.d(TAG, "plugin initialized");
    }

    /** Links the core to this plugin's bridge and download client once the core exists. */
    public final AppCore attachApplicationContext() {
        AppCore core = applicationContext;
        if (core != null && core.eventBridge != iApplicationContextCallback) {
            iApplicationContextCallback.appContext = core;
            core.eventBridge = iApplicationContextCallback;
            core.downloadServiceClient = downloadTaskManager;
            if (core.packageLoader != null) {
                core.packageLoader.addListener(iApplicationContextCallback);
            }
        }
        return core;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        attachApplicationContext();
        Runnable task = createTask(action, args, callbackContext);
        if (task == null) {
            if ("registerEvent".equals(action)) {
                this.eventCallbackContext = callbackContext;
                this.iApplicationContextCallback.callbackContext = callbackContext;
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return true;
            }
            if ("startBarcodeScan".equals(action)) {
                this.barcodeCallbackContext = callbackContext;
                startBarcodeScan();
                return true;
            }
            if ("openUrl".equals(action)) {
                openUrl(callbackContext, args);
                return true;
            }
            if ("endApplication".equals(action)) {
                MainActivity activity = (MainActivity) cordova.getActivity();
                activity.runOnUiThread(activity::finishEx);
                return true;
            }
            Log.w(TAG, "unknown action: " + action);
            return false;
        }
        cordova.getThreadPool().execute(task);
        return true;
    }

    /** The runnable of a web UI action, or null for the actions answered in place. */
    private Runnable createTask(String action, JSONArray args, CallbackContext cb) {
        switch (action) {
            // PluginActionTask
            case "stopDataStreamRecord": return new PluginActionTask(this, 0);
            case "pauseDataStreamPlay": return new PluginActionTask(this, 1);
            case "startSelfTest": return new PluginActionTask(this, 2);
            case "getBoundBluetooth": return new PluginActionTask(this, 3);
            case "openWechatMiniProgram": return new PluginActionTask(this, 4);
            case "syncData": return new PluginActionTask(this, 5);
            case "enableBluetooth": return new PluginActionTask(this, 6);
            case "closeWifiSystem": return new PluginActionTask(this, 7);
            case "startDataStreamRecord": return new PluginActionTask(this, 8);
            case "installEmbededVinDatabase": return new PluginActionTask(this, 9);
            case "getVCIInfo": return new PluginActionTask(this, 10);
            case "installLocalPackages": return new PluginActionTask(this, 11);
            case "stopDataStreamPlay": return new PluginActionTask(this, 12);
            case "startDataStreamPlay": return () -> startDataStreamPlay(this, args.optString(0));
            case "checkDiagnosticPackage": return new PluginActionTask(this, 13);
            case "getAppUpdateInfo": return new PluginActionTask(this, 14);
            case "resumeDataStreamPlay": return new PluginActionTask(this, 15);
            case "stopScanBluetoothDevices": return new PluginActionTask(this, 16);
            case "upgradeVciBluetoothFirmware": return new PluginActionTask(this, 17);
            case "getMaintainDoc": return new PluginActionTask(this, 18);
            case "openWifiSystem": return new PluginActionTask(this, 19);
            case "permissionStatement": return new PluginActionTask(this, 20);
            case "stopDataStreamExport": return new PluginActionTask(this, 21);
            case "getAdasActivationStatus": return new PluginActionTask(this, 22);
            case "getRepairList": return new PluginActionTask(this, 23);
            case "checkUpdateVersionInfo": return new PluginActionTask(this, 24);
            case "postLocalPackageCache": return new PluginActionTask(this, 25);
            case "setApplicationProfileBluetooth": return new PluginActionTask(this, 26);
            // PluginJsonTask
            case "downloadBraleViaFile": return new PluginJsonTask(this, args, 0);
            case "removeStorageNode": return new PluginJsonTask(this, args, 1);
            case "commitFeedBackInfo": return new PluginJsonTask(this, args, 2);
            case "checkPackageInfo": return new PluginJsonTask(this, args, 3);
            case "copyStorageNode": return new PluginJsonTask(this, args, 4);
            case "startScanBluetoothDevices": return new PluginJsonTask(this, args, 5);
            case "listBraleViaFile": return new PluginJsonTask(this, args, 6);
            case "updateDiagReportEx": return new PluginJsonTask(this, args, 7);
            case "openApp": return new PluginJsonTask(this, args, 8);
            case "connectWifi": return new PluginJsonTask(this, args, 9);
            case "shareFileToWechat": return new PluginJsonTask(this, args, 10);
            case "requestData": return new PluginJsonTask(this, args, 11);
            case "getDiagReports": return new PluginJsonTask(this, args, 12);
            case "topologyFaultCode": return new PluginJsonTask(this, args, 13);
            case "repairChildTable": return new PluginJsonTask(this, args, 14);
            case "installMasterApp": return new PluginJsonTask(this, args, 15);
            case "bindBluetoothDevice": return new PluginJsonTask(this, args, 16);
            case "activateAdas": return new PluginJsonTask(this, args, 17);
            case "setWifiState": return new PluginJsonTask(this, args, 18);
            case "downloadCancel": return new PluginJsonTask(this, args, 19);
            case "expertLoginType": return new PluginJsonTask(this, args, 20);
            case "saveAutoScanReport": return new PluginJsonTask(this, args, 21);
            case "appendBpicUrl": return new PluginJsonTask(this, args, 22);
            case "download": return new PluginJsonTask(this, args, 23);
            case "uploadVin": return new PluginJsonTask(this, args, 24);
            // PluginCallbackTask
            case "activateSubscriptionService": return new PluginCallbackTask(this, args, cb, 0);
            case "removeThirdPartyAccount": return new PluginCallbackTask(this, args, cb, 1);
            case "findVehicleByVin": return new PluginCallbackTask(this, args, cb, 2);
            case "prepareLocalUiPackage": return new PluginCallbackTask(this, args, cb, 3);
            case "getStoragePaths": return new PluginCallbackTask(this, args, cb, 4);
            case "deleteCsvFilePaths": return new PluginCallbackTask(this, args, cb, 5);
            // CallbackTask
            case "getThirdPartyAccounts": return new CallbackTask(this, cb, 0);
            case "openMediaSystem": return new CallbackTask(this, cb, 1);
            case "clearLingPaoCertificate": return new CallbackTask(this, cb, 2);
            // PluginStringTask
            case "sendPhoneVerifyCode": return new PluginStringTask(this, args.optString(0), args.optString(1), 0);
            case "commonPost": return new PluginStringTask(this, args.optString(0), args.optString(1), 1);
            // PluginStringTask2
            case "setApplicationProfileFlag": return new PluginStringTask2(this, args.optString(0), 0);
            case "setApplicationProfileUnit": return new PluginStringTask2(this, args.optString(0), 1);
            case "startDataStreamExport": return new PluginStringTask2(this, args.optString(0), 2);
            case "callRestAPI": return new PluginStringTask2(this, args.optString(0), 3);
            case "setLanguage": return new PluginStringTask2(this, args.optString(0), 4);
            case "setApplicationProfileCulture": return new PluginStringTask2(this, args.optString(0), 5);
            // PluginTaskRunner
            case "getPermissionsSet": return new PluginTaskRunner(0);
            case "forceStop": return new PluginTaskRunner(1);
            case "getDiagPath": return new PluginTaskRunner(2);
            case "refreshChannelState": return new PluginTaskRunner(3);
            case "downloadAndInstallUI": return new PluginTaskRunner(4);
            case "diagnosticBack": return new PluginTaskRunner(5);
            case "refreshSubscriptionService": return new PluginTaskRunner(6);
            // JsonArrayTaskRunner
            case "getBraleViaLocalBackups": return new JsonArrayTaskRunner(args, 0);
            case "diagnosticSelectList": return new JsonArrayTaskRunner(args, 1);
            case "diagnosticBackEx": return new JsonArrayTaskRunner(args, 2);
            case "downloadAndInstallPackage": return new JsonArrayTaskRunner(args, 3);
            case "diagnosticInput": return new JsonArrayTaskRunner(args, 4);
            case "diagnosticInputEx": return new JsonArrayTaskRunner(args, 5);
            case "addMenuPath": return new JsonArrayTaskRunner(args, 6);
            case "updateBraleViaLocalFile": return new JsonArrayTaskRunner(args, 7);
            case "diagnosticSelectListEx": return new JsonArrayTaskRunner(args, 8);
            // other runnables of the plugin
            case "checkPackage": return new CommandTask(args, 0);
            case "requestDataEx": return new CommandTask(args, 2);
            case "scanVin": return new PluginBackgroundTask(this, 4);
            case "stopScanVin": return () -> invokeStopScanVin(cb);
            case "printPdf": return () -> printPdf(this, args.optString(0));
            case "deleteAllReports": return new PluginTask(this, cb, 0);
            case "toggleTorch": return new PluginTask(this, cb, 1);
            case "getApplicationProfile": return new ApplicationProfileTask(this, cb);
            case "setApplicationProfile": return () -> invokeSetApplicationProfile(this, args.optString(0), cb);
            case "createStorageNode": return new CreateNodeTask(this, args.optString(0), args.optBoolean(1));
            case "sendMail": return new SendMailTask(this, args);
            case "checkFCAAutoAuthAccount": return () -> invokeCheckFCAAutoAuthAccount(args, cb);
            case "getLocalNewestUI": return () -> retResult(cb, getLocalNewestUI(), false);
            // the VDI serial to bind to the hotspot ("0000000000" unbinds); the result comes as EVENT_BOCSH_VDI_BIND
            case "bindBocshVdi": return () -> {
                Handler handler = applicationContext.vdiBinder.getHandlerOrNull();
                if (handler == null) {
                    Log.w(TAG, "bindBocshVdi: binder not ready");
                    return;
                }
                handler.obtainMessage(0, args.optString(0)).sendToTarget();
            };
            default: return null;
        }
    }

    // ----------------------------------------------------------------- results and events

    public CallbackContext getEventCallbackContext() {
        return eventCallbackContext;
    }

    /** Sends a JSON event to the UI on the event callback. */
    public void retResult(String json, boolean keepCallback) {
        retResult(this.eventCallbackContext, json, keepCallback);
    }

    public void retResult(CallbackContext callbackContext, String text, boolean keepCallback) {
        if (callbackContext == null) {
            Log.d(TAG, "no callback for: " + text);
            return;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, text);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    public void notifyEventToFrontEndpoint(JavascriptEvent event) {
        retResult(event.toString(), true);
    }

    /** An error result of an action, sent as an event with its code and text. */
    public void updateReturn(String from, String code, int errorCode, String errorText) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("errorCode", errorCode);
        data.put("errorText", errorText);
        sendEvent(code, from, data);
    }

    private void sendEvent(String code, String from, Object data) {
        retResult(new JavascriptEvent<>(code, from, data).toString(), true);
    }

    private static void sendResult(DiagnosticApplicationPlugin plugin, String code, String from, Object data) {
        if (plugin != null) {
            plugin.sendEvent(code, from, data);
        }
    }

    private static void sendOperatingResult(DiagnosticApplicationPlugin plugin, String code, String from, OperatingResult result) {
        sendResult(plugin, code, from, result == null ? new OperatingResult(-1) : result);
    }

    private static void reply(CallbackContext cb, Object result) {
        if (cb != null) {
            cb.success(result instanceof String ? (String) result : JSON.toJSONString(result));
        }
    }

    // ----------------------------------------------------------------- shared helpers

    private static Context context() {
        if (applicationContext != null && AppCore.context != null) {
            return AppCore.context;
        }
        return instance.cordova.getActivity().getApplicationContext();
    }

    private static String culture() {
        return applicationContext.settings.state.productInfo.getUserProfile().getCulture();
    }

    private static NetPadCloudAuthService padCloud() {
        return new NetPadCloudAuthService(applicationContext.settings.state.productInfo.getModelProfile().getCloudPadServiceUri());
    }

    private static NetPadCloudUpgradeService upgradeCloud() {
        return new NetPadCloudUpgradeService(applicationContext.settings.state.productInfo.getModelProfile().getCloudUpgradeServiceUri());
    }

    /** A cloud parameter of the given type from the UI's JSON, with the session and culture. */
    private static <T extends PadCloudWebServiceParameter> T parameter(String json, Class<T> type) {
        T parameter = TextUtils.isEmpty(json) ? null : JSON.parseObject(json, type);
        if (parameter == null) {
            try {
                parameter = type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        parameter.SessionID = applicationContext.packageUpdater.getSessionId();
        parameter.CultureInfo = culture();
        return parameter;
    }

    /** The answer of a service of the pad cloud, read as it comes (JSON object, array or text). */
    private static final TypeReference<OperatingResult<Object>> ANY = new TypeReference<OperatingResult<Object>>() {};

    /** A service of the pad cloud (its name and path), called with the UI's JSON as its content. */
    private static OperatingResult callService(String serviceName, String invoke, String content, TypeReference type) {
        CallServiceParameter parameter = parameter(null, CallServiceParameter.class);
        parameter.ServiceName = serviceName;
        parameter.Invoke = invoke;
        parameter.ContentType = "application/json";
        parameter.Content = content;
        return padCloud().callServiceWithRef(parameter, type);
    }

    private static String serialNo() {
        return applicationContext.settings.state.productInfo.getUserProfile().getSerialNo();
    }

    private static DiagnosticRunner runner() {
        return applicationContext.diagnosisRunner;
    }

    private static ReportDao reportDao() {
        return applicationContext.appComponents.dbHolder.reportDao;
    }

    private static WifiManager wifiManager() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    private static String braleViaDir() {
        String dir = DiagnosisPaths.diagnosisDir(context()) + "BraleVia";
        FileUtils.ensureDirectory(dir);
        return dir;
    }

    private static String[] strings(JSONArray args) {
        return JsonHelper.getStringArray(args, 0);
    }

    private static void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
        }
    }

    // ----------------------------------------------------------------- PluginActionTask

    public static void runStartDataStreamRecord(DiagnosticApplicationPlugin plugin) {
        boolean started = applicationContext.manager.startRecord();
        HashMap<String, Object> data = new HashMap<>();
        data.put("state", started ? "START" : "ERROR");
        sendResult(plugin, JavascriptEvents.EVENT_DATA_STREAM_RECORDER_STATE, "startDataStreamRecord", data);
    }

    public static void runStopDataStreamRecord(DiagnosticApplicationPlugin plugin) {
        // a stop while nothing records has no file: the runner's stop needs a running recorder
        String path = runner().diagnosisState.csvRecorder == null ? null : applicationContext.manager.getRecordPath();
        HashMap<String, Object> data = new HashMap<>();
        data.put("state", "STOP");
        data.put("path", path);
        sendResult(plugin, JavascriptEvents.EVENT_DATA_STREAM_RECORDER_STATE, "stopDataStreamRecord", data);
    }

    public static void pauseDataStreamPlay2(DiagnosticApplicationPlugin plugin) {
        DataStreamPlayer player = plugin.dataStreamPlayer;
        if (player != null) {
            player.seeking.set(true);
        }
    }

    public static void resumeDataStreamPlay2(DiagnosticApplicationPlugin plugin) {
        DataStreamPlayer player = plugin.dataStreamPlayer;
        if (player != null) {
            player.resumePlayback();
        }
    }

    /** Plays a .cds recording to the UI; pause/resume/stopDataStreamPlay then act on it. */
    public static void startDataStreamPlay(DiagnosticApplicationPlugin plugin, String path) {
        runStopDataStreamPlay(plugin);
        DataStreamPlayer player = new DataStreamPlayer(path, plugin.iApplicationContextCallback);
        plugin.dataStreamPlayer = player;
        player.start();
    }

    public static void runStopDataStreamPlay(DiagnosticApplicationPlugin plugin) {
        DataStreamPlayer player = plugin.dataStreamPlayer;
        if (player != null) {
            player.notifyOnStop = true;
            player.stop();
            plugin.dataStreamPlayer = null;
        }
    }

    public static void runStartSelfTest(final DiagnosticApplicationPlugin plugin) {
        if (plugin.selfTester == null) {
            plugin.selfTester = new SelfTester(context(), new SelfTestListener() {
                @Override
                public void onSelfTestResult(int id, String data, boolean result) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", id);
                    map.put("data", data);
                    map.put("result", result);
                    plugin.sendEvent(JavascriptEvents.EVENT_SELF_TEST_RESULT, "SelfTester", map);
                }
            });
        }
        plugin.selfTester.start(new int[]{0}, "");
        plugin.sendEvent(JavascriptEvents.EVENT_SELF_TEST_STATE, "SelfTester", plugin.selfTester.getState());
    }

    public static void runGetBoundBluetoothAsync(DiagnosticApplicationPlugin plugin) {
        ArrayList<JavascriptEvent.BluetoothDeviceScanResult> list = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                JavascriptEvent.BluetoothDeviceScanResult item = new JavascriptEvent.BluetoothDeviceScanResult();
                item.setName(device.getName());
                item.setMac(device.getAddress());
                list.add(item);
            }
        }
        plugin.sendEvent(JavascriptEvents.EVENT_BLUETOOTH_LIST, "getBoundBluetooth", list);
    }

    public static void runEnableBluetooth(DiagnosticApplicationPlugin plugin) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = adapter != null && (adapter.isEnabled() || adapter.enable());
        plugin.sendEvent(JavascriptEvents.EVENT_BLUETOOTH_STATE, "enableBluetooth", enabled);
    }

    public static void invokeOpenWechatMiniProgram(DiagnosticApplicationPlugin plugin) {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent == null) {
            JavascriptEvent.ExternalApp app = new JavascriptEvent.ExternalApp();
            app.packageName = "com.tencent.mm";
            plugin.sendEvent("EXT_APP_MISSED", "openWechatMiniProgram", app);
            return;
        }
        startActivity(intent);
    }

    public static void invokeCloseWifiSystem(DiagnosticApplicationPlugin plugin) {
        plugin.wifiWorker.stop();
        wifiManager().setWifiEnabled(false);
        plugin.sendEvent(JavascriptEvents.EVENT_WIFI_STATE, "closeWifiSystem", wifiManager().getWifiState());
    }

    public static void runOpenWifiSystem(DiagnosticApplicationPlugin plugin) {
        wifiManager().setWifiEnabled(true);
        plugin.wifiWorker.start(context(), plugin.iApplicationContextCallback);
        plugin.sendEvent(JavascriptEvents.EVENT_WIFI_STATE, "openWifiSystem", wifiManager().getWifiState());
    }

    /** Installs the VIN database zip that is shipped in the assets (vin*.zip). */
    public static void runInstallEmbededVinDatabase(DiagnosticApplicationPlugin plugin) {
        try {
            String[] assets = context().getAssets().list("");
            String asset = null;
            for (String name : assets == null ? new String[0] : assets) {
                if (name.toLowerCase().startsWith("vin") && name.toLowerCase().endsWith(".zip")) {
                    asset = name;
                }
            }
            if (asset == null) {
                plugin.iApplicationContextCallback.onVinDatabaseInstalled(null, 50001);
                return;
            }
            String folder = context().getFilesDir().getAbsolutePath() + "/VINDatabase";
            FileUtils.ensureDirectory(folder);
            FileUtils.extractAsset(context(), asset, folder);
            BroadcastInstallHandler installer = new BroadcastInstallHandler("VINInstaller");
            installer.listener = plugin.iApplicationContextCallback;
            installer.holder = folder;
            installer.start();
            String version = asset.substring(0, asset.length() - 4).replaceAll("^[^0-9]*", "");
            installer.startInstall(folder + "/" + asset, version);
        } catch (Exception e) {
            plugin.iApplicationContextCallback.onVinDatabaseInstalled(e, 50001);
        }
    }

    public static void runVCIInfo(DiagnosticApplicationPlugin plugin) {
        HashMap<String, Object> data = new HashMap<>();
        ArrayList channels = applicationContext.vciDetector.getActiveChannels();
        data.put("connected", channels != null && !channels.isEmpty());
        data.put("channels", channels == null ? 0 : channels.size());
        data.put("voltage", runner().buildVoltageInfo());
        plugin.sendEvent(JavascriptEvents.EVENT_VCI_INFO, "getVCIInfo", data);
    }

    /** Startup work: data sync, remote database checks and the Bluetooth VCI check. */
    public static void runPendingAction(DiagnosticApplicationPlugin plugin) {
        new PluginBackgroundTask(plugin, 1).run();
    }

    /** Counts and installs the local diagnosis packages. */
    public static void runQueuedAction(DiagnosticApplicationPlugin plugin) {
        new PluginBackgroundTask(plugin, 2).run();
    }

    /** Checks the diagnosis package upgrade list. */
    public static void runDeferredAction(DiagnosticApplicationPlugin plugin) {
        new PluginBackgroundTask(plugin, 3).run();
    }

    /** Reports the local package cache and the channel state. */
    public static void runScheduledAction(DiagnosticApplicationPlugin plugin) {
        new PluginBackgroundTask(plugin, 0).run();
    }

    public static void runGetAppUpdateInfo(DiagnosticApplicationPlugin plugin) {
        plugin.sendEvent(JavascriptEvents.EVENT_CHECK_PROGRESS_APP, "getAppUpdateInfo",
                applicationContext.appUpdater.fetchUpdateInfo());
    }

    public static void runCheckUpdateVersionInfo(DiagnosticApplicationPlugin plugin) {
        CheckAppVersionServiceParameter parameter = new CheckAppVersionServiceParameter(culture());
        parameter.SessionID = applicationContext.packageUpdater.getSessionId();
        sendOperatingResult(plugin, JavascriptEvents.EVENT_VERSION_CHECK_RESULT, "checkUpdateVersionInfo",
                padCloud().checkVersion(parameter));
    }

    public static void runStopScanBluetoothDevices(DiagnosticApplicationPlugin plugin) {
        BleClient.getInstance().stopScan2();
    }

    /**
     * Starts the Bluetooth OTA of the VCI: the DFU adapter connects to the VCI's MAC and the update
     * task reports to the UI; without a VCI MAC, version "0" is reported. Entering OTA mode times
     * out after 30 s (TaskRunnable 0).
     */
    public static void runUpgradeVciBluetoothFirmware(DiagnosticApplicationPlugin plugin) {
        VciController controller = new VciController(applicationContext, applicationContext.settings.state.productInfo);
        Sha256Response response = new Sha256Response(plugin);
        String address = PortResolver.findBluetoothMac(controller.settings);
        if (TextUtils.isEmpty(address)) {
            new ConnectionTask(8, controller, response).run();
            return;
        }
        OtaUpgrader upgrader = controller.otaDetector;
        upgrader.upgradeCallback = new OtaUpdateTask(controller, address, response);
        upgrader.deviceAddress = address;
        new ConnectionTask(0, upgrader, upgrader.upgradeCallback).run();
        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(upgrader, 0), 30000L);
    }

    public static void runGetMaintainDoc(DiagnosticApplicationPlugin plugin) {
        // filled as AppUpdater fills it: the product's serial, its manual code, the language
        GetLatestProductPdfParameter parameter = new GetLatestProductPdfParameter();
        parameter.ProductSN = DeviceCompat.getSerialNo(context());
        parameter.Code = DeviceCompat.getSerialNo(context()).startsWith("XQD01") ? "XQD01_UM"
                : DeviceCompat.getModel(context()).toUpperCase().replaceAll(" ", "") + "_UM";
        parameter.Timestamp = System.currentTimeMillis();
        parameter.LanguageCode = culture();
        sendOperatingResult(plugin, JavascriptEvents.EVENT_MAINTAIN_DOC_DETAIL, "getMaintainDoc",
                upgradeCloud().getLatestProductPdf(parameter));
    }

    /** Shows the privacy statement (the policy dialog) on the UI thread. */
    public static void runPermissionStatement(final DiagnosticApplicationPlugin plugin) {
        final MainActivity activity = (MainActivity) plugin.cordova.getActivity();
        activity.runOnUiThread(() -> {
            PolicyDialogHelper helper = new PolicyDialogHelper();
            helper.activity = activity;
            helper.application = plugin.myApplication;
            helper.appCore = applicationContext;
            helper.showAgreement(0);
        });
    }

    public static void startDataStreamExport2(DiagnosticApplicationPlugin plugin, String path) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("path", path);
        File source = new File(path);
        if (!source.isFile() || !plugin.exporting.compareAndSet(false, true)) {
            data.put("state", "ERROR");
            plugin.sendEvent(JavascriptEvents.EVENT_DATA_STREAM_EXPORTER_STATE, "startDataStreamExport", data);
            return;
        }
        data.put("state", "START");
        plugin.sendEvent(JavascriptEvents.EVENT_DATA_STREAM_EXPORTER_STATE, "startDataStreamExport", data);
        File dir = context().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        String target = new File(dir, source.getName()).getAbsolutePath();
        // copied in parts, so that stopDataStreamExport (which clears exporting) ends the copy
        boolean copied = true;
        try (java.io.InputStream in = new java.io.FileInputStream(source);
             java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            for (int n; copied && (n = in.read(buffer)) > 0; copied = plugin.exporting.get()) {
                out.write(buffer, 0, n);
            }
        } catch (java.io.IOException e) {
            copied = false;
        }
        plugin.exporting.set(false);
        data.put("state", copied ? "FINISH" : "STOP");
        data.put("target", target);
        plugin.sendEvent(JavascriptEvents.EVENT_DATA_STREAM_EXPORTER_STATE, "startDataStreamExport", data);
    }

    /**
     * [path]: the page of the WebView, captured from its top a view's height a step, as a PDF at
     * ExportState.buildExportPath(path); the result comes as PRINT_PDF_RESULT.
     */
    public static void printPdf(DiagnosticApplicationPlugin plugin, String path) {
        ExportState state = new ExportState();
        state.currentPath = ExportState.buildExportPath(path);
        state.tempHolder = plugin.iApplicationContextCallback;
        state.webView = (org.apache.cordova.engine.SystemWebView) plugin.webView.getView();
        app.screenshot.LongScreenshot shot = new app.screenshot.LongScreenshot();
        shot.session = new app.screenshot.ScreenshotSession(shot);
        shot.handler = new patch.PatchManager(state);
        shot.webView = state.webView;
        shot.listener = new app.handler.MessageHandler(shot, Looper.getMainLooper(), 13);
        shot.executor = new app.hotspot.BackgroundTask(shot, 11);
        shot.listener.sendEmptyMessage(400);
        shot.listener.post(() -> {
            // the page's height in pixels: full steps of the view's height, then the rest
            int view = shot.webView.getHeight();
            if (view <= 0 || TextUtils.isEmpty(state.currentPath)) {
                shot.listener.sendEmptyMessage(200);   // no page shown or no path: the export fails
                return;
            }
            shot.totalHeight = (int) (shot.webView.getContentHeight() * shot.webView.getScale());
            shot.scrollY = view;
            shot.stepHeight = Math.max(1, shot.totalHeight / view);
            shot.viewHeight = shot.totalHeight > view ? shot.totalHeight % view : 0;
            shot.webView.scrollTo(0, 0);
            plugin.cordova.getThreadPool().execute(shot.executor);
        });
    }

    public static void runStopDataStreamExport(DiagnosticApplicationPlugin plugin) {
        plugin.exporting.set(false);
    }

    public static void runGetAdasActivationStatus(DiagnosticApplicationPlugin plugin) {
        sendOperatingResult(plugin, JavascriptEvents.EVENT_GET_ADAS_STATUS, "getAdasActivationStatus",
                padCloud().getBindPart(parameter(null, AdasQueryStateParameter.class)));
    }

    public static void runRepairListTask(DiagnosticApplicationPlugin plugin) {
        sendOperatingResult(plugin, JavascriptEvents.EVENT_USER_DOWNLOAD_REPAIR_LIST, "getRepairList",
                callService("draronex.net.repair", "/repair/list", "{\"sno\":\"" + serialNo() + "\"}", ANY));
    }

    /** Looks for the favourite Bluetooth VCI of the profile again. */
    public static void runSetApplicationProfileBluetooth(DiagnosticApplicationPlugin plugin) {
        applicationContext.vciDetector.postDetect(0);
        plugin.refreshChanneState();
    }

    // ----------------------------------------------------------------- PluginJsonTask

    public static void runDownloadBraleViaFile(DiagnosticApplicationPlugin plugin, JSONArray args) {
        DownloadParameter parameter = new DownloadParameter();
        parameter.setServiceName(com.draronex.appcore.bralevia.BraleViaTaskHandler.SERVICE_NAME);
        parameter.setShowProgress(true);
        parameter.setUrls(strings(args));
        parameter.setTargetDir(braleViaDir());
        boolean queued = plugin.downloadTaskManager.enqueue(parameter);
        plugin.sendEvent(JavascriptEvents.EVENT_ECU_DATA_UPDATA_BACKUPS, "downloadBraleViaFile", queued);
    }

    public static void runListBraleViaFile(DiagnosticApplicationPlugin plugin, JSONArray args) {
        ListQCFileParameter parameter = JSON.parseObject(args.optString(0, "{}"), ListQCFileParameter.class);
        parameter.SessionID = applicationContext.packageUpdater.getSessionId();
        parameter.SerialNo = serialNo();
        OperatingResult result = callService("draronex.net.bralevia", "/qcfile/list", parameter.toHttpGetParameter(),
                new TypeReference<OperatingResult<BraleViaListResult>>() {});
        new ConnectionTask(5, plugin.iApplicationContextCallback, result).run();
    }

    public static void runGetBraleViaLocalBackups(JSONArray args) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        File[] files = new File(braleViaDir()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("name", file.getName());
            item.put("path", file.getAbsolutePath());
            item.put("size", file.length());
            item.put("time", file.lastModified());
            list.add(item);
        }
        sendResult(instance, JavascriptEvents.EVENT_ECU_DATA_BACKUPS, "getBraleViaLocalBackups", list);
    }

    /** Renames ([path, newName]) or, without a new name, deletes a local backup. */
    public static void invokeUpdateBraleViaLocalFile(JSONArray args) {
        File file = new File(args.optString(0, ""));
        String newName = args.optString(1, "");
        boolean done = TextUtils.isEmpty(newName) ? file.delete() : file.renameTo(new File(file.getParentFile(), newName));
        sendResult(instance, TextUtils.isEmpty(newName) ? JavascriptEvents.EVENT_ECU_DATA_DEL_BACKUPS
                : JavascriptEvents.EVENT_ECU_DATA_UPDATA_BACKUPS, "updateBraleViaLocalFile", done);
    }

    public static void runRemoveStorageNode(DiagnosticApplicationPlugin plugin, JSONArray args) {
        for (String path : strings(args)) {
            JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
            result.optCode = "REMOVE_NODE";
            result.fromPath = path;
            File file = new File(path);
            result.state = file.isDirectory() ? FileUtils.deleteDirectory(path) : file.delete();
            plugin.sendEvent(JavascriptEvents.EVENT_STORAGE_OPERATION_RESULT, "removeStorageNode", result);
        }
    }

    /** Copies [from, toDir] and reports the copy. */
    public static void invokeCopyStorageNode(DiagnosticApplicationPlugin plugin, JSONArray args) {
        String from = args.optString(0, "");
        String toDir = args.optString(1, "");
        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
        result.optCode = "COPY_NODE";
        result.fromPath = from;
        FileUtils.ensureDirectory(toDir);
        result.state = FileUtils.copyFileCreatingParent(from, new File(toDir, new File(from).getName()).getAbsolutePath()) != null;
        plugin.sendEvent(JavascriptEvents.EVENT_STORAGE_OPERATION_RESULT, "copyStorageNode", result);
    }

    public static void runCommitFeedBackInfo(DiagnosticApplicationPlugin plugin, JSONArray args) {
        sendOperatingResult(plugin, "COMMIT_FEEDBACK_RESULT", "commitFeedBackInfo",
                padCloud().addCustomerFeedback(parameter(args.optString(0), FeedBackParameter.class)));
    }

    /** checkPackageInfo(package_name). */
    public static void runPendingRequest(DiagnosticApplicationPlugin plugin, JSONArray args) {
        new CommandTask(args, 0).run();
    }

    /** requestData(key, params). */
    public static void runQueuedRequest(DiagnosticApplicationPlugin plugin, JSONArray args) {
        new CommandTask(args, 1).run();
    }

    public static void runStartScanBluetoothDevices(final DiagnosticApplicationPlugin plugin, JSONArray args) {
        int timeout = args.optInt(0, 10000);
        BleClient.getInstance().init(context());
        BleClient.getInstance().startScan(timeout > 0 ? timeout : 10000, new ScanCallback() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                JavascriptEvent.BluetoothDeviceScanResult result = new JavascriptEvent.BluetoothDeviceScanResult();
                result.setName(device.getName());
                result.setMac(device.getAddress());
                plugin.sendEvent("BLUETOOTH_DEVICE", "startScanBluetoothDevices", result);
            }

            @Override
            public void onScanFinished() {
                JavascriptEvent.BluetoothDeviceScanResult result = new JavascriptEvent.BluetoothDeviceScanResult();
                result.errorCode = 1;
                plugin.sendEvent("BLUETOOTH_DEVICE", "startScanBluetoothDevices", result);
            }
        });
    }

    /** [name]: scans for the device of that name and keeps it as the favourite device. */
    public static void runBindBluetoothDevice(DiagnosticApplicationPlugin plugin, JSONArray args) {
        JavascriptEvent event = new JavascriptEvent();
        event.setCode(JavascriptEvents.EVENT_BLUETOOTH_FOR_NAME);
        BleClient.getInstance().init(context());
        BleClient.getInstance().startScan(10000, new FavouriteDeviceCallback(plugin, args.optString(0, ""), event));
    }

    /** [reportJson]: updates the remarks and content of a report. */
    public static void runUpdateDiagReportEx(DiagnosticApplicationPlugin plugin, JSONArray args) {
        com.alibaba.fastjson.JSONObject report = JSON.parseObject(args.optString(0, "{}"));
        String content = report.getString("content");
        boolean updated = reportDao().updateRemarksAndContent(content == null ? null : app.util.DeviceUtils.gzipCompress(content),
                report.getString("remarks"), report.getIntValue("reportId"));
        plugin.sendEvent(JavascriptEvents.EVENT_DIAGNOSTIC_REPORT_UPDATE_RESULT, "updateDiagReportEx", updated);
    }

    /** [where, pageIndex, pageSize, excludeVinScan]. */
    public static void invokeGetDiagReports(DiagnosticApplicationPlugin plugin, JSONArray args) {
        SearchResult result = reportDao().searchReports(args.optString(0, ""), args.optInt(1, 0),
                args.optInt(2, 20), args.optBoolean(3, false));
        plugin.sendEvent(JavascriptEvents.EVENT_DIAGNOSTIC_REPORT_SET, "getDiagReports", result);
    }

    public static void invokeSaveAutoScanReport(DiagnosticApplicationPlugin plugin, JSONArray args) {
        DiagnosticReportModel report = JSON.parseObject(args.optString(0, "{}"), DiagnosticReportModel.class);
        boolean saved = report != null && reportDao().insertReport(report);
        plugin.sendEvent(JavascriptEvents.EVENT_DIAGNOSTIC_REPORT_GENERATED, "saveAutoScanReport", saved);
    }

    /** [appId, path, flags, args...]. */
    public static void runOpenApp(DiagnosticApplicationPlugin plugin, JSONArray args) {
        String[] extra = JsonHelper.getStringArray(args, 3);
        new ExternalAppLauncher(plugin, args.optString(0, ""), plugin.eventCallbackContext,
                args.optString(1, ""), args.optInt(2, 0), extra).run();
    }

    /** [ssid, password]. */
    public static void runConnectWifi(DiagnosticApplicationPlugin plugin, JSONArray args) {
        String ssid = args.optString(0, "");
        String password = args.optString(1, "");
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        WifiManager manager = wifiManager();
        int networkId = manager.addNetwork(config);
        boolean connected = networkId != -1 && manager.enableNetwork(networkId, true) && manager.reconnect();
        HashMap<String, Object> data = new HashMap<>();
        data.put("ssid", ssid);
        data.put("state", connected);
        plugin.sendEvent(JavascriptEvents.EVENT_WIFI_CONNECTED_STATE, "connectWifi", data);
    }

    /** [true|false]. */
    public static void runSetWifiState(DiagnosticApplicationPlugin plugin, JSONArray args) {
        if (args.optBoolean(0, false)) {
            runOpenWifiSystem(plugin);
        } else {
            invokeCloseWifiSystem(plugin);
        }
    }

    public static void runShareFileToWechat(DiagnosticApplicationPlugin plugin, JSONArray args) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.tencent.mm");
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(args.optString(0, ""))));
        startActivity(intent);
    }

    public static void runTopologyFaultCode(DiagnosticApplicationPlugin plugin, JSONArray args) {
        try {
            String result = new FaultCodeFinder().findFaultCode(applicationContext, args);
            plugin.sendEvent("TOPOLOGY_FAULT_CODE", "topologyFaultCode", result);
        } catch (Exception e) {
            plugin.updateReturn("topologyFaultCode", "TOPOLOGY_FAULT_CODE", 20002, e.getMessage());
        }
    }

    public static void invokeRepairChildTable(DiagnosticApplicationPlugin plugin, JSONArray args) {
        sendOperatingResult(plugin, JavascriptEvents.EVENT_USER_DOWNLOAD_REPAIR_CHILDTABLE, "repairChildTable",
                callService("draronex.net.repair", "/repair/childtable", args.optString(0, "{}"), ANY));
    }

    /** [apkPath]: hands the APK to the package installer. */
    public static void runInstallMasterApp(DiagnosticApplicationPlugin plugin, JSONArray args) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(args.optString(0, ""))), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public static void runActivateAdas(DiagnosticApplicationPlugin plugin, JSONArray args) {
        sendOperatingResult(plugin, JavascriptEvents.EVENT_ADAS_ACTIVATE, "activateAdas",
                padCloud().bindPart(parameter(args.optString(0), AdasActivateParameter.class)));
    }

    /** [url]: cancels a user download. */
    public static void invokeDownloadCancel(DiagnosticApplicationPlugin plugin, JSONArray args) {
        for (String url : strings(args)) {
            plugin.downloadTaskManager.call("draronex.download.cancel", url, "");
        }
    }

    public static void runExpertLoginType(DiagnosticApplicationPlugin plugin, JSONArray args) {
        sendOperatingResult(plugin, JavascriptEvents.EVENT_EXPERT_LOGIN_TYPE, "expertLoginType",
                callService("draronex.net.expert", "/expert/logintype", expertLogin(args.optString(0, "{}")), ANY));
    }

    /** The UI's expert login as ExpertLoginTypeParameter, for this device unless the UI names one. */
    private static String expertLogin(String json) {
        ExpertLoginTypeParameter parameter = JSON.parseObject(json, ExpertLoginTypeParameter.class);
        parameter.diag_sno = TextUtils.isEmpty(parameter.diag_sno) ? serialNo() : parameter.diag_sno;
        return parameter.toJsonString();
    }

    /** [json]: adds picture addresses (BPIC) to the cloud record of the diagnosis. */
    public static void runAppendBpicUrl(DiagnosticApplicationPlugin plugin, JSONArray args) {
        sendOperatingResult(plugin, JavascriptEvents.EVENT_BPIC_FINISH, "appendBpicUrl",
                callService("draronex.net.wx_diesel", "/bpic/append", args.optString(0, "{}"), ANY));
    }

    public static void runDownload(DiagnosticApplicationPlugin plugin, JSONArray args) {
        for (String url : strings(args)) {
            new UserDownloadTask(plugin, url).run();
        }
    }

    /** [vin, picturePath]. */
    public static void runUploadVin(DiagnosticApplicationPlugin plugin, JSONArray args) {
        ReportVINServiceParameter parameter = parameter(null, ReportVINServiceParameter.class);
        parameter.vin = args.optString(0, "");
        parameter.vinpic = args.optString(1, "");
        VinUploader uploader = new VinUploader();
        uploader.listener = plugin.iApplicationContextCallback;
        uploader.tracker = applicationContext.settings;
        uploader.upload(parameter);
    }

    // ----------------------------------------------------------------- PluginCallbackTask

    public static void runActivateSubscriptionService(DiagnosticApplicationPlugin plugin, CallbackContext cb, JSONArray args) {
        OperatingResult result = padCloud().activateCard(parameter(args.optString(0), ActivateSubscriptionServiceParameter.class));
        reply(cb, result);
        if (result != null && result.isSuccess()) {
            activateSubscriptionService2();
        }
    }

    public static void runRemoveThirdPartyAccount(DiagnosticApplicationPlugin plugin, CallbackContext cb, JSONArray args) {
        reply(cb, callService("draronex.net.account", "/thirdparty/remove", args.optString(0, "{}"), ANY));
    }

    public static void runFindVehicleByVin(DiagnosticApplicationPlugin plugin, CallbackContext cb, JSONArray args) {
        reply(cb, callService("draronex.net.autovin", "/vehicle/findbyvin", args.optString(0, "{}"), ANY));
    }

    public static void runPrepareLocalUiPackage(DiagnosticApplicationPlugin plugin, CallbackContext cb, JSONArray args) {
        new UiPackageInstaller(plugin, cb).run();
    }

    /** The storage paths of the given kinds. */
    public static void runCallbackRequest(DiagnosticApplicationPlugin plugin, CallbackContext cb, JSONArray args) {
        new StoragePathQuery(plugin, strings(args), cb).run();
    }

    public static void invokeDeleteCsvFilePaths(DiagnosticApplicationPlugin plugin, CallbackContext cb, JSONArray args) {
        boolean all = true;
        for (String path : strings(args)) {
            all &= !new File(path).exists() || new File(path).delete();
        }
        plugin.retResult(cb, all ? "SUCCESS" : "FAILURE", false);
    }

    // ----------------------------------------------------------------- CallbackTask

    public static void runGetThirdPartyAccounts(DiagnosticApplicationPlugin plugin, CallbackContext cb) {
        reply(cb, callService("draronex.net.account", "/thirdparty/list", "{}", ANY));
    }

    /** Opens the gallery; the picked image comes back with request code 2987. */
    public static void runOpenMediaSystem(DiagnosticApplicationPlugin plugin, CallbackContext cb) {
        plugin.mediaCallbackContext = cb;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        plugin.cordova.startActivityForResult(plugin, intent, REQUEST_PICK_IMAGE);
    }

    /** Deletes the LingPao certificate that the engine's cloud handler keeps (ZooServiceHandler). */
    public static void runClearLingPaoCertificate(DiagnosticApplicationPlugin plugin, CallbackContext cb) {
        boolean deleted = true;
        for (String name : new String[]{"TDS810Cert", "TDS810Cert.P12"}) {
            File file = new File(DiagnosisPaths.draronexDir(context()) + "/.Cert/" + name);
            deleted &= !file.exists() || file.delete();
        }
        plugin.retResult(cb, deleted ? "SUCCESS" : "FAILURE", false);
    }

    // ----------------------------------------------------------------- PluginStringTask(2)

    public static void sendPhoneVerifyCode2(DiagnosticApplicationPlugin plugin, String phone, String json) {
        PhoneCheckCodeParameter parameter = parameter(json, PhoneCheckCodeParameter.class);
        parameter.Phone = phone;
        sendOperatingResult(plugin, JavascriptEvents.EVENT_ACCOUNT_ACTIVATE_RESULT, "sendPhoneVerifyCode",
                padCloud().sendPhoneCheckCode(parameter));
    }

    public static void invokeCommonPost(DiagnosticApplicationPlugin plugin, String url, String body) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("url", url);
        try {
            data.put("result", HttpClientUtils.postWithHeaders(url, body, new HashMap(), 15000, 15000));
            data.put("errorCode", 0);
        } catch (Exception e) {
            data.put("errorCode", 20002);
            data.put("errorText", e.getMessage());
        }
        plugin.sendEvent(JavascriptEvents.EVENT_COMMON_POST, "commonPost", data);
    }

    /** {url, body}: posts to a REST path of the pad cloud. */
    public static void callRestAPI(DiagnosticApplicationPlugin plugin, String json) {
        com.alibaba.fastjson.JSONObject request = JSON.parseObject(TextUtils.isEmpty(json) ? "{}" : json);
        String url = request.getString("url");
        if (url != null && !url.startsWith("http")) {
            url = applicationContext.settings.state.productInfo.getModelProfile().getCloudPadServiceUri() + url;
        }
        HashMap<String, Object> data = new HashMap<>();
        try {
            data.put("result", HttpClientUtils.postWithHeaders(url, request.getString("body"), new HashMap(), 15000, 15000));
            data.put("errorCode", 0);
        } catch (Exception e) {
            data.put("errorCode", 20002);
            data.put("errorText", e.getMessage());
        }
        plugin.sendEvent(JavascriptEvents.EVENT_REST_API_RESULT, "callRestAPI", data);
    }

    private static void saveProfile(DiagnosticApplicationPlugin plugin, String from, ApplicationProfile profile) {
        boolean saved = ApplicationProfileStore.saveApplicationProfile(profile);
        plugin.sendEvent(JavascriptEvents.EVENT_X_SETTINGS_CHANGE, from, saved);
    }

    public static void runSetApplicationProfileFlag(DiagnosticApplicationPlugin plugin, String json) {
        ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(context(), true);
        com.alibaba.fastjson.JSONObject flags = JSON.parseObject(TextUtils.isEmpty(json) ? "{}" : json);
        com.alibaba.fastjson.JSONObject merged = (com.alibaba.fastjson.JSONObject) JSON.toJSON(profile);
        merged.putAll(flags);
        saveProfile(plugin, "setApplicationProfileFlag", merged.toJavaObject(ApplicationProfile.class));
    }

    public static void runSetApplicationProfileUnit(DiagnosticApplicationPlugin plugin, String unit) {
        ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(context(), true);
        profile.getUserProfile().setUnit(unit);
        profile.getUserProfile().setChanged(true);
        saveProfile(plugin, "setApplicationProfileUnit", profile);
    }

    public static void runSetApplicationProfileCulture(DiagnosticApplicationPlugin plugin, String culture) {
        ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(context(), true);
        profile.getUserProfile().setCulture(culture);
        profile.getUserProfile().setChanged(true);
        saveProfile(plugin, "setApplicationProfileCulture", profile);
    }

    /** The language of the app and of the package cache. */
    public static void runSetLanguage(DiagnosticApplicationPlugin plugin, String culture) {
        runSetApplicationProfileCulture(plugin, culture);
        // the package service builds its trees in the new culture; the cached tree, built in the
        // old one, is dropped and loaded again
        applicationContext.packageManager.setCulture(culture);
        applicationContext.packageLoader.clearCache();
        applicationContext.packageLoader.getCulture();
    }

    // ----------------------------------------------------------------- PluginTaskRunner

    public static void runGetPermissionsSet() {
        HashMap<String, Object> data = new HashMap<>();
        Context context = context();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT};
        for (String permission : permissions) {
            data.put(permission, context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        sendResult(instance, "PERMISSIONS_SET", "getPermissionsSet", data);
    }

    public static void invokeForceStop() {
        if (applicationContext != null) {
            applicationContext.stopServices();
        }
        new RestartTask(1).run();
    }

    public static void runGetDiagPath() {
        sendResult(instance, JavascriptEvents.EVENT_DIAGNOSTIC_PATH, "getDiagPath", DiagnosisPaths.diagnosisDir(context()));
    }

    public static void runDeferredAction() {
        if (instance != null) {
            instance.refreshChanneState();
        }
    }

    /** Checks the online UI package and downloads and installs it when there is one. */
    public static void runDownloadAndInstallUI() {
        CheckUIParameter parameter = new CheckUIParameter();
        parameter.sno = DeviceCompat.getSerialNo(context());
        parameter.model = DeviceCompat.getModel(context());
        parameter.hwid = DeviceCompat.getMacAddress();
        StateResult result = new UICloudService(applicationContext.settings.state.productInfo.getModelProfile()
                .getCloudCheckUIUri()).checkUI(parameter);
        if (result == null || result.code != 0 || result.data == null) {
            sendResult(instance, JavascriptEvents.EVENT_CHECK_SERVICE_UI, "downloadAndInstallUI", result);
            return;
        }
        new UpdateInstallTask(instance.iApplicationContextCallback, result, true).run();
    }

    /** The back key of the diagnosis screens. */
    public static void runDiagnosticBack() {
        runner().sendDataRequest(65532, new int[0]);
    }

    public static void runRefreshSubscriptionService() {
        applicationContext.packageUpdater.refreshSession();
    }

    // ----------------------------------------------------------------- JsonArrayTaskRunner

    /** {key, params}. */
    public static void invokeDiagnosticSelectList(JSONArray args) {
        new CommandTask(args, 1).run();
    }

    /** {pt, key, params}. */
    public static void runDiagnosticSelectListEx(JSONArray args) {
        new CommandTask(args, 2).run();
    }

    /** {pt}: the back key for a screen of the given type. */
    public static void runDiagnosticBackEx(JSONArray args) {
        JSONObject json = JsonHelper.getFirstJsonObjectSafe(args);
        runner().sendRequestWithCode(JsonHelper.getIntValue("pt", json), 65532, new int[0]);
    }

    private static String[] inputValues(JSONObject json) {
        JSONArray values = json.optJSONArray("values");
        return values == null ? new String[]{json.optString("value", "")} : JsonHelper.getStringArray(values, 0);
    }

    /** {key, values}: text input of an input screen. */
    public static void diagnosticInput2(JSONArray args) {
        JSONObject json = JsonHelper.getFirstJsonObjectSafe(args);
        runner().sendRequestRaw(JsonHelper.getIntValue("key", json), -1, inputValues(json));
    }

    /** {pt, key, values}. */
    public static void runDiagnosticInputEx(JSONArray args) {
        JSONObject json = JsonHelper.getFirstJsonObjectSafe(args);
        runner().sendRequestRaw(JsonHelper.getIntValue("key", json), JsonHelper.getIntValue("pt", json), inputValues(json));
    }

    /** [packageName, label, mode, params...]: runs a diagnosis package from a menu path. */
    public static void addMenuPath2(JSONArray args) {
        runner().runDiagnosis(args.optString(0, ""), args.optString(1, ""), args.optInt(2, 0),
                JsonHelper.getStringArray(args, 3));
    }

    /** [packageCode...]: downloads (with what they depend on) and installs the packages. */
    public static void runDownloadAndInstallPackage(JSONArray args) {
        String[] codes = strings(args);
        if (codes.length == 0) {
            applicationContext.updater.downloadAllPending();
        }
        for (String code : codes) {
            applicationContext.updater.downloadWithDependencies(code);
        }
    }

    // ----------------------------------------------------------------- other statics

    /** Sets one setting of the application profile ({name: value}) and answers the callback. */
    public static void invokeSetApplicationProfile(DiagnosticApplicationPlugin plugin, String json, CallbackContext cb) {
        runSetApplicationProfileFlag(plugin, json);
        plugin.retResult(cb, "SUCCESS", false);
    }

    /** [{Username, Password, RememberMe}]: an AutoAuth login; a valid account is kept for the engine's FCA calls. */
    public static void invokeCheckFCAAutoAuthAccount(JSONArray args, CallbackContext cb) {
        com.alibaba.fastjson.JSONObject account = JSON.parseObject(args.optString(0, "{}"));
        FCALoginResult login = FCAAutoAuthSvc.login(account.getString("Username"), account.getString("Password"));
        boolean valid = login != null && !TextUtils.isEmpty(login.IdToken);
        for (String key : valid ? new String[]{"Username", "Password", "RememberMe"} : new String[0]) {
            SharedPrefsCache.getInstance("AutoAuth").putString(key, account.getString(key));
        }
        reply(cb, new FCABaseResult(valid ? 0 : 2));
    }

    /** Ends the scan but keeps its listener, which then ends the run as a finished scan does. */
    public static void invokeStopScanVin(CallbackContext cb) {
        VinScanner.stopLow();
        if (cb != null) {
            cb.success("SUCCESS");
        }
    }

    /** After an activation the session is renewed, so that the new subscription is in it. */
    public static void activateSubscriptionService2() {
        if (applicationContext != null && applicationContext.packageUpdater != null) {
            applicationContext.packageUpdater.refreshSession();
        }
    }

    public static void notifyStorageNodesChanged(DiagnosticApplicationPlugin plugin, String path, boolean mounted) {
        JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
        result.optCode = mounted ? "USB_DISK_MOUNTED" : "USB_DISK_REMOVED";
        result.fromPath = path;
        result.state = mounted;
        sendResult(plugin, JavascriptEvents.EVENT_STORAGE_OPERATION_RESULT, "StorageManager", result);
    }

    public static void updateNetworkSpeed(DiagnosticApplicationPlugin plugin, String speed) {
        sendResult(plugin, JavascriptEvents.EVENT_NET_SIGNAL, "NetworkMonitor", speed);
    }

    public static void executeAsync(DiagnosticApplicationPlugin plugin, int index) {
        plugin.cordova.getThreadPool().execute(new PluginActionTask(plugin, index));
    }

    public static void openUrl(DiagnosticApplicationPlugin plugin, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ----------------------------------------------------------------- instance members

    /** [pathOrUrl, mimeType]: opens a file (e.g. a PDF) or a web address. */
    public void openUrl(CallbackContext callbackContext, JSONArray args) {
        String target = args.optString(0, "");
        String type = args.optString(1, "");
        Uri uri = target.startsWith("/") ? Uri.fromFile(new File(target)) : Uri.parse(target);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (TextUtils.isEmpty(type) && target.toLowerCase().endsWith(".pdf")) {
            type = "application/pdf";
        }
        if (TextUtils.isEmpty(type)) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, type);
        }
        startActivity(intent);
        // kept open: openApp answers on the UI's event channel
        retResult(callbackContext, target, true);
    }

    public void startBarcodeScan() {
        Intent intent = new Intent(cordova.getActivity(), ScanCodeActivity.class);
        cordova.startActivityForResult(this, intent, REQUEST_SCAN_CODE);
    }

    /** The app ends: recordings, scans and the services of the core stop. */
    public void endApplication() {
        runStopDataStreamPlay(this);
        exporting.set(false);
        if (selfTester != null) {
            selfTester.stop();
        }
        if (applicationContext != null) {
            applicationContext.stopServices();
        }
    }

    /** The folder of the newest installed web UI, or "" when none is installed. */
    public String getLocalNewestUI() {
        String path = UiPaths.latestChildDir(UiPaths.uiDir(context()));
        return path == null ? "" : path;
    }

    /** Installs the UI embedded in the assets into the UI folder as the start page does; returns the newest UI folder. */
    public String installEmbededUI() {
        app.diagnosis.update.UiUpdater updater = new app.diagnosis.update.UiUpdater();
        updater.settings = applicationContext.settings.state;
        updater.uiDir = new File(UiPaths.uiDir(context()));
        updater.tempDir = new File(updater.uiDir, "checkUI.unzip");
        updater.update(app.diagnosis.update.UiUpdater.getEmbeddedUi(), new startup.ProgressHandler());
        return getLocalNewestUI();
    }

    public ApplicationProfile getApplicationProfile() {
        return ApplicationProfileStore.getApplicationProfile(context(), true);
    }

    public void postLocalPackageCacheUpdated(String culture) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("culture", culture);
        data.put("packages", JSON.parse(applicationContext.packageLoader.toJson()));
        sendEvent(JavascriptEvents.EVENT_LOCAL_PACKAGE_INFO, "LocalPackageCache", data);
    }

    public void refreshChanneState() {
        HashMap<String, Object> data = new HashMap<>();
        ArrayList channels = applicationContext == null ? null : applicationContext.vciDetector.getActiveChannels();
        data.put("connected", channels != null && !channels.isEmpty());
        data.put("count", channels == null ? 0 : channels.size());
        sendEvent(JavascriptEvents.EVENT_CHANNEL_PROTOCOL, "VCIDetector", data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            String path = "";
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                path = imagePath(intent.getData());
            }
            HashMap<String, Object> data = new HashMap<>();
            data.put("state", !TextUtils.isEmpty(path));
            data.put("path", path);
            if (mediaCallbackContext != null) {
                retResult(mediaCallbackContext, JSON.toJSONString(data), false);
                mediaCallbackContext = null;
            } else {
                sendEvent(JavascriptEvents.EVENT_MEDIA_RESULT, "openMediaSystem", data);
            }
        } else if (requestCode == QRCodeHelper.REQUEST_CHOICE_PHOTO) {
            QRCodeHelper.onPhotoPicked(resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null);
        } else if (requestCode == REQUEST_SCAN_CODE) {
            String text = resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null;
            if (barcodeCallbackContext != null) {
                retResult(barcodeCallbackContext, text == null ? "" : text, false);
                barcodeCallbackContext = null;
            }
            sendEvent(JavascriptEvents.EVENT_BARCODE_RESULT, "startBarcodeScan", text);
        }
    }

    private String imagePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = cordova.getActivity().getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "image path of " + uri, e);
        }
        return uri.toString();
    }
}
