/*
 * STAND-IN (test code, never shipped): the start host. This machine has no Android device, so the app runs under
 * Robolectric as a device would start it, DiagnosticApplication first, then the launcher activity from the launcher
 * intent, with the stand-ins of stubs/ (the cloud and the VCI on 127.0.0.1, the in-app binder services bound as the
 * system would bind them). It prints what the app shows (texts, dialogs, toasts, the page the WebView loads) and the
 * events that the app sends to the web UI. After the start it acts as the web UI would: one short step a job, each a
 * call of the plugin's actions, printing what the app reports (events, callback results, files, what the stand-ins
 * received). Run with the README's start command.
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.dpack.DiagnosticPackageService;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.MetaDataReader;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.peldatix.BootReceiver;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.AppStatics;
import app.diagnosis.storage.DiagnosisPaths;
import app.diagnosis.storage.ReportPaths;
import app.peripheral.manager.BleConnection;
import app.peripheral.manager.PeripheralManager;
import stubs.cloud.CloudStandIn;
import stubs.hotspot.HostapdStandIn;
import stubs.render.ShadowPdfEngine;
import stubs.render.ShadowSizedWebView;
import stubs.vci.VciStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSizedWebView.class, ShadowPdfEngine.class})
public class StartHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static final String VCI_MAC = "00:11:22:33:44:77";
    private static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";

    private final Set<String> shown = new HashSet<>();
    /** Everything the app sent to the web UI (events and callback results), in order. */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private int mark;
    private Application app;
    private MainActivity activity;
    private DiagnosticApplicationPlugin plugin;
    private CloudStandIn cloud;
    private VciStandIn vci;
    private int cloudSeen;
    private int vciSeen;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        cloud = new CloudStandIn().start();
        vci = new VciStandIn();
        vci.start();
        try {
            pointAt(app, cloud, vci);
            provision();
            // a device of the family that shows the privacy agreement first (package suffix SMARTBT)
            Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).packageName =
                    app.getPackageName() + ".smartbt";
            // the in-app binder service that the app binds (by action), bound as the system binds it
            bind(app, "draronex.service.action.DIAGNOSTIC_PACKAGE", DiagnosticPackageService.class);
            // the network is up: the system's connectivity broadcast
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("launcher intent: " + launcher);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            activity = controller.get();
            for (int i = 0; i < 40; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                show(activity);
                acceptPrivacy();
                if (plugin == null && DiagnosticApplicationPlugin.instance != null
                        && DiagnosticApplicationPlugin.instance.webView != null) {
                    // what the web UI does on "deviceready": it registers for the app's events
                    plugin = DiagnosticApplicationPlugin.instance;
                    System.out.println("web UI: registerEvent, getDiagPath");
                    plugin.execute("registerEvent", new JSONArray(), new Printer("event to the web UI"));
                    plugin.execute("getDiagPath", new JSONArray(), new Printer("getDiagPath"));
                }
                Thread.sleep(100);
            }
            System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            standIns();
            if (plugin == null) {
                return;
            }
            vinScan();
            // (the VIN scan has connected the VCI, which answers each self-test item)
            selfTest();
            diagnosis();
            vciDetection();
            reports();
            backupsAndEventUpload();
            uiInstall();
            packageInstall();
            updates();
            cloudAccount();
            firmwareUpdate();
            bluetooth();
            openApp();
            wifi();
            hotspot();
            barcodeScan();
            settingsAndLanguage();
            bootStart();
            restart();
            exit();
        } finally {
            vci.stop();
            cloud.stop();
        }
    }

    // ------------------------------------------------------------------ the jobs, as the web UI starts them

    private void selfTest() throws Exception {
        job("self-test");
        ui("startSelfTest", "[]");
        await("SELF_TEST_RESULT", 5);
        settle(1000);
    }

    private void vciDetection() throws Exception {
        job("VCI detection and connection (custom serial port " + vci.address() + ")");
        ui("syncData", "[]");
        settle(6000);
        ui("refreshChannelState", "[]");
        ui("getVCIInfo", "[]");
        await("getVCIInfo", 5);
        say("system: screen off");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle(200);
        say("VCI detection paused: " + DiagnosticApplicationPlugin.applicationContext.vciDetector.paused.get());
        say("system: screen on");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle(200);
        say("VCI detection paused: " + DiagnosticApplicationPlugin.applicationContext.vciDetector.paused.get());
        say("system: Bluetooth state changed (on)");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        await("EVENT_CHANNEL_PROTOCOL", 5);
        standIns();
    }

    private void vinScan() throws Exception {
        job("VIN scan");
        vci.vin = "VF1TEST0000000001";
        ui("scanVin", "[]");
        await("VF1TEST0000000001", 10);
        settle(500);
        standIns();
    }

    /** The engine stand-in's sample package, laid out as an installed package, run from the UI's menu. */
    private void diagnosis() throws Exception {
        job("diagnosis session (stubs/engine/screens.txt) to its report, with data-stream record/play/export and pages");
        ui("addMenuPath", "['DEMO', 'Demo vehicle', 0, []]");
        if (screen(1) == null) {
            return;
        }
        ui("diagnosticSelectList", "[{key:0}]");
        screen(9);
        ui("diagnosticBack", "[]");
        screen(1);
        ui("diagnosticSelectList", "[{key:1}]");
        screen(10);
        ui("startDataStreamRecord", "[]");
        await("DATA_STREAM_RECORDER_STATE", 5);
        for (int i = 0; i < 3; i++) {
            ui("diagnosticSelectList", "[{key:65529}]");
            screen(10);
        }
        ui("stopDataStreamRecord", "[]");
        String record = await("\"path\"", 5);
        String csv = record == null ? null : JSON.parseObject(record).getJSONObject("data").getString("path");
        say("recorded file: " + csv + (csv == null ? "" : " (" + new File(csv).length() + " bytes)"));
        ui("diagnosticBack", "[]");
        screen(1);
        pages();
        ui("diagnosticSelectList", "[{key:2}]");
        screen(5);
        ui("diagnosticInput", "[{key:65530, values:['12345']}]");
        screen(4);
        ui("diagnosticSelectList", "[{key:65530}]");
        screen(1);
        ui("diagnosticBack", "[]");
        JSONObject prompt = screen(106);
        if (prompt != null) {
            prompt.put("vehicleNumber", "AB-123");
            for (int i = 0; i < 100 && !AppStatics.waiting(); i++) {
                tick();
            }
            ui("diagnosticInputEx", new JSONArray().put(new org.json.JSONObject().put("pt", 14).put("key", 1)
                    .put("values", new JSONArray().put(prompt.toJSONString()))).toString());
        }
        screen(14);
        settle(500);
        if (csv != null) {
            ui("startDataStreamExport", new JSONArray().put(csv).toString());
            await("FINISH", 5);
        }
        // the recording that the player plays: the .cds in the data-stream records folder
        ui("getStoragePaths", "['STORAGE_DATA_STREAM_RECORDS']");
        String dir = await("cds_records", 5);
        File[] cds = dir == null ? null : new File(JSON.parseArray(dir).getString(0)).listFiles();
        say("data-stream records: " + (cds == null ? null : java.util.Arrays.toString(cds)));
        ui("startDataStreamPlay", new JSONArray().put(cds == null || cds.length == 0 ? "" : cds[0].getPath()).toString());
        settle(500);
        ui("resumeDataStreamPlay", "[]");
        settle(1500);
        ui("stopDataStreamPlay", "[]");
        settle(300);
        standIns();
    }

    /** Live data in pages: the app opens its data-stream screen (started as the system starts it). */
    private void pages() throws Exception {
        ui("diagnosticSelectList", "[{key:3}]");
        settle(1500);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        say("activity started: " + started);
        if (started != null) {
            ActivityController<? extends Activity> pages = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            settle(1500);
            show(pages.get());
            pages.get().onBackPressed();
            settle(1000);
            pages.pause().stop().destroy();
        }
        screen(1);
    }

    private void reports() throws Exception {
        job("reports");
        ui("getDiagReports", "['', 0, 20, false]");
        await("getDiagReports", 5);
        // the page as a PDF of the saved report, then a harmless mistake: no path
        ui("printPdf", new JSONArray().put(ReportPaths.reportsDir(app) + "/Demo vehicle 1.pdf").toString());
        String printed = await("PRINT_PDF_RESULT", 10);
        String pdf = printed == null ? null : JSON.parseObject(printed).getJSONObject("data").getString("path");
        if (pdf != null) {
            byte[] bytes = Files.readAllBytes(Paths.get(pdf));
            say("PDF file: " + pdf + " (" + bytes.length + " bytes), begins: "
                    + new String(bytes, 0, Math.min(bytes.length, 110), StandardCharsets.US_ASCII).replace("\n", "\\n"));
        }
        ui("printPdf", "['']");
        await("PRINT_PDF_RESULT", 10);
        ui("deleteAllReports", "[]");
        await("SUCCESS", 5);
        ui("getDiagReports", "['', 0, 20, false]");
        await("getDiagReports", 5);
    }

    private void backupsAndEventUpload() throws Exception {
        job("backups and event upload (the backup writer runs on each login)");
        ui("refreshSubscriptionService", "[]");
        settle(4000);
        ui("getBraleViaLocalBackups", "[]");
        await("getBraleViaLocalBackups", 5);
        standIns();
        for (String key : cloud.uploadedKeys()) {
            say("cloud stand-in holds upload: " + key);
        }
    }

    private void uiInstall() throws Exception {
        job("UI package install (online, from the cloud stand-in)");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("20/manifest.json"));
            zip.write("{\"versionName\": \"2.0.0\", \"path\": \"index.html\"}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("20/index.html"));
            zip.write(Files.readAllBytes(Paths.get("stubs/webui/1/index.html")));
        }
        cloud.putFile("ui/" + DeviceCompat.getModel(app) + "/2.0.0/embededui_V2.0.0_C10.zip", bytes.toByteArray());
        ui("downloadAndInstallUI", "[]");
        settle(5000);
        show(activity);
        standIns();
    }

    private void packageInstall() throws Exception {
        job("diagnostic package install (stops at the licence refusal)");
        ui("checkDiagnosticPackage", "[]");
        await("UPGRADE_LIST_PREPARED", 10);
        ui("downloadAndInstallPackage", "[]");
        await("PACKAGE_INSTALL_RESULT", 15);
        settle(500);
        standIns();
    }

    private void updates() throws Exception {
        job("package and app updates");
        ui("checkUpdateVersionInfo", "[]");
        await("checkUpdateVersionInfo", 10);
        ui("getAppUpdateInfo", "[]");
        await("getAppUpdateInfo", 10);
        standIns();
    }

    private void cloudAccount() throws Exception {
        job("cloud account calls (each with real input, then once with a field missing)");
        ui("getThirdPartyAccounts", "[]");
        await("ErrorCode", 10);
        ui("removeThirdPartyAccount", "['{\"platform\":\"wechat\"}']");
        await("ErrorCode", 10);
        ui("removeThirdPartyAccount", "['{}']");
        await("ErrorCode", 10);
        ui("getRepairList", "[]");
        await("USER_DOWNLOAD_REPAIR_LIST", 10);
        ui("repairChildTable", "['{\"id\":\"R100\"}']");
        await("USER_DOWNLOAD_REPAIR_CHILDTABLE", 10);
        ui("repairChildTable", "['{}']");
        await("USER_DOWNLOAD_REPAIR_CHILDTABLE", 10);
        ui("expertLoginType", "['{\"loginno\":\"expert1\",\"pwd\":\"secret\"}']");
        await("expertLoginType", 10);
        ui("expertLoginType", "['{}']");
        await("expertLoginType", 10);
        ui("appendBpicUrl", "['{\"rep_guid\":\"G1\",\"urls\":[\"http://pics/1.jpg\"]}']");
        await("appendBpicUrl", 10);
        ui("appendBpicUrl", "['{\"urls\":[\"http://pics/1.jpg\"]}']");
        await("appendBpicUrl", 10);
        ui("findVehicleByVin", "['{\"vin\":\"WVWZZZ1JZXW000001\"}']");
        await("ErrorCode", 10);
        ui("findVehicleByVin", "['{}']");
        await("ErrorCode", 10);
        ui("listBraleViaFile", "['{\"PageSize\":10,\"parent_abs_path\":\"ecu\"}']");
        await("ECU_QC_DATA_LIST_FILE", 10);
        ui("listBraleViaFile", "['{\"PageSize\":10,\"parent_abs_path\":\"none\"}']");
        await("ECU_QC_DATA_LIST_FILE", 10);
        ui("topologyFaultCode", "[{text:'BRAND=VW&ECUID=0x1A,1&FORMAT=A#2F'}, {text:'BRAND=VW&ECUID=0x1A,1&FORMAT=A#0C'}]");
        await("TOPOLOGY_FAULT_CODE", 10);
        ui("topologyFaultCode", "[{text:'BRAND=VW&ECUID=0x1A,1&FORMAT=A#01'}]");
        await("TOPOLOGY_FAULT_CODE", 10);
        String culture = SettingsStore.getInstance(app).getProfile().getUserProfile().getCulture();
        cloud.putFile("manuals/" + DeviceCompat.getModel(app).toUpperCase() + "_UM/" + culture + "/manual.pdf", new byte[]{1});
        ui("getMaintainDoc", "[]");
        await("MAINTAIN_DOC_DETAIL", 10);
        ui("sendPhoneVerifyCode", "['+4915112345678', '{}']");
        await("ACCOUNT_ACTIVATE_RESULT", 10);
        ui("sendPhoneVerifyCode", "['', '{}']");
        await("ACCOUNT_ACTIVATE_RESULT", 10);
        ui("commitFeedBackInfo", "['{\"Content\":\"The screen stays dark\",\"Contact\":\"a@example.com\"}']");
        await("COMMIT_FEEDBACK_RESULT", 10);
        ui("commitFeedBackInfo", "['{\"Contact\":\"a@example.com\"}']");
        await("COMMIT_FEEDBACK_RESULT", 10);
        ui("checkFCAAutoAuthAccount", "['{\"Username\":\"fca-user\",\"Password\":\"fca-pass\",\"RememberMe\":\"1\"}']");
        await("code", 10);
        ui("checkFCAAutoAuthAccount", "['{\"Username\":\"fca-user\"}']");
        await("code", 10);
        File cert = new File(DiagnosisPaths.draronexDir(app), ".Cert/TDS810Cert");
        cert.getParentFile().mkdirs();
        Files.write(cert.toPath(), new byte[]{1});
        ui("clearLingPaoCertificate", "[]");
        await("SUCCESS", 5);
        say("certificate " + cert + " still there: " + cert.exists());
        ui("activateSubscriptionService", "['{\"CardNo\":\"0000-0000\"}']");
        await("ErrorCode", 10);
        standIns();
    }

    private void firmwareUpdate() throws Exception {
        job("VCI firmware update over Bluetooth (no bonded VCI yet)");
        ui("upgradeVciBluetoothFirmware", "[]");
        settle(2000);
        job("VCI firmware update over Bluetooth (the VCI bonded, its SPP socket served by the VCI stand-in)");
        bondVci();
        vci.otaVersion = 0x00070001L;   // 1.0.7.0, older than the app's image
        ui("upgradeVciBluetoothFirmware", "[]");
        serveSpp();
        await("\"status\":5", 20);
        settle(1000);
        say("VCI stand-in: DFU image " + vci.dfuImageId + ", " + (vci.dfuImage == null ? 0 : vci.dfuImage.length) + " bytes");
        standIns();
        say("VCI detection running: " + DiagnosticApplicationPlugin.applicationContext.vciDetector.running.get());
        ui("setApplicationProfileBluetooth", "[]");
        await("EVENT_CHANNEL_PROTOCOL", 5);
    }

    private void bluetooth() throws Exception {
        job("Bluetooth");
        ui("getBoundBluetooth", "[]");
        await("getBoundBluetooth", 5);
        ui("startScanBluetoothDevices", "[2000]");
        await("startScanBluetoothDevices", 5);
        settle(2500);
        ui("setApplicationProfile", "['{\"channelName\":\"WORKSHOP\"}']");
        await("setApplicationProfileFlag", 5);
        // bind by name: the LE scan finds the bonded VCI (VCI-A200); then a name that no device has
        for (String name : new String[]{"VCI-A200", "NO-SUCH-VCI"}) {
            ui("bindBluetoothDevice", "['" + name + "']");
            settle(300);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (android.bluetooth.le.ScanCallback scan : Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                say("LE scan: finds " + VCI_MAC + " VCI-A200");
                scan.onScanResult(1, new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(VCI_MAC), null, -60, 0));
            }
            await("BLUETOOTH_FOR_NAME", 2);
        }
        com.draronex.settings.ApplicationProfile saved = ApplicationProfileStore.getApplicationProfile(app, true);
        say("profile.json: channelName " + saved.getChannelName() + ", favourite device "
                + JSON.toJSONString(saved.getUserProfile().getLastBluetoothDevice()));
    }

    private void openApp() throws Exception {
        job("openApp: an app that is not installed, an installed companion app, the product manual (a PDF)");
        ComponentName main = new ComponentName("com.example.companion", "com.example.companion.Main");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        File pdf = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "manual.pdf");
        Files.write(pdf.toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(app).clearNextStartedActivities();
        for (String id : new String[]{"com.example.none", "com.example.companion", "LXH_VIR_PDF_FILE"}) {
            ui("openApp", "['" + id + "']");
            settle(500);
            say("activity started: " + Shadows.shadowOf(app).getNextStartedActivity());
        }
        ui("getDiagPath", "[]");
        await("DIAGNOSTIC_PATH", 5);
    }

    private void wifi() throws Exception {
        job("Wi-Fi");
        ui("setWifiState", "[true]");
        await("WIFI_STATE", 5);
        ui("connectWifi", "['Workshop', 'secret123']");
        await("connectWifi", 5);
    }

    private void hotspot() throws Exception {
        job("hotspot: bind a VDI's serial (the system's hotspot service on 127.0.0.1:55666 is a stand-in)");
        HostapdStandIn hostapd = new HostapdStandIn();
        // it answers once the app's binder waits for the answer
        hostapd.answerWhen = AppStatics::waiting;
        hostapd.start();
        try {
            ui("bindBocshVdi", "['1234567890']");
            await("EVENT_BOCSH_VDI_BIND", 5);
            say("hotspot stand-in received: " + hostapd.received);
        } finally {
            hostapd.stop();
        }
    }

    private void barcodeScan() throws Exception {
        job("barcode scan");
        ui("startBarcodeScan", "[]");
        settle(300);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                Shadows.shadowOf(activity).getNextStartedActivityForResult();
        say("activity started for result: " + (started == null ? null : started.intent));
        if (started != null) {
            // the scanner screen returns the code that the camera read
            Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", "VF1TEST0000000001"));
        }
        await("startBarcodeScan", 5);
    }

    private void settingsAndLanguage() throws Exception {
        job("settings and language");
        ui("setLanguage", "['de-DE']");
        await("EVENT_X_SETTINGS_CHANGE", 5);
        ui("setApplicationProfileUnit", "['imperial']");
        await("EVENT_X_SETTINGS_CHANGE", 5);
        ui("getApplicationProfile", "[]");
        await("userProfile", 5);
    }

    private void bootStart() throws Exception {
        job("boot start");
        say("system: broadcast com.ralmezo.action.DIAGNOSE to BootReceiver");
        new BootReceiver().onReceive(app, new Intent("com.ralmezo.action.DIAGNOSE"));
        settle(300);
        say("activity started: " + Shadows.shadowOf(app).getNextStartedActivity());
    }

    private void restart() throws Exception {
        job("restart (forceStop: the services stop, the process is killed)");
        ui("forceStop", "[]");
        settle(1500);
        say("process killed: " + org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void exit() throws Exception {
        job("exit (endApplication: MainActivity.finishEx ends the process with System.exit, so it comes last)");
        standIns();
        ui("endApplication", "[]");
        settle(2000);
        say("endApplication did not end the process");
    }

    // ------------------------------------------------------------------ setup

    /** The settings that name the servers point at the stand-ins (standins.md). */
    private static void pointAt(Application app, CloudStandIn cloud, VciStandIn vci) {
        MetaDataReader.metaDataCache.put("CLDRK", cloud.publicKeyBase64());
        ModelProfile profile = SettingsStore.getInstance(app).getModelProfile();
        profile.setCloudPadServiceUri(cloud.padServiceUri());
        profile.setCloudUpgradeServiceUri(cloud.upgradeServiceUri());
        profile.setCloudCheckUIUri(cloud.restUri());
        profile.setVciCheckingVerUri(cloud.restUri());
        profile.setCloudResRequestUri(cloud.restUri());
        profile.setEmailSendUri(cloud.restUri());
        profile.setCloudLogServiceUri(cloud.restUri());
        profile.setCloudOSSUploadBaseUri(cloud.ossUri());
        profile.setCloudBraleViaBaseUri(cloud.filesUri());
        profile.setCustomSerialPort(vci.address());
        ModelProfile.setVinDatabaseUri(cloud.restUri());
        ModelProfile.autoAuthServiceUri = cloud.autoAuthUri();
        // the device's model profile, as the factory provisions it: its product number, a VCI on a serial
        // port (the stand-in's address above), no BLE VCI, no VCI model download, no arm64 engine
        profile.setProdMacro(1);
        profile.setBleVCI(false);
        profile.setSupportArm64(false);
        profile.setDownloadVciModel(false);
        profile.setSupportNativeStream(true);
        ApplicationProfileStore.saveApplicationProfile(SettingsStore.getInstance(app).getProfile());
        System.out.println("cloud stand-in: " + cloud.baseUrl() + ", VCI stand-in: " + vci.address());
    }

    /**
     * The device as its vendor provisions it (identity.md): its id and serial number in the system settings (no
     * activation), registered at the cloud stand-in; a package on its storage (the engine stand-in's sample, as
     * an installed package: installs stop at the licence); a package on the cloud to install; free storage.
     */
    private void provision() throws Exception {
        ContentResolver cr = app.getContentResolver();
        Settings.System.putInt(cr, "draronex_otaport", 1);
        Settings.System.putString(cr, "draronex_deviceid", "DEV-1");
        Settings.System.putString(cr, "draronex_serialno", "SN-1");
        DeviceCompat.deviceType = 4;
        cloud.addAccount(DeviceCompat.getDeviceId(app), "tester", "pw", "SN-1");
        System.out.println("device: id " + DeviceCompat.getDeviceId(app) + ", activated " + DeviceCompat.isActivated(app));

        File pkg = new File(DiagnosisPaths.vehiclesDir(app), "DEMO");
        File version = new File(pkg, "V1.00");
        version.mkdirs();
        Files.write(new File(pkg, "en.cfg").toPath(), "Demo vehicle".getBytes(StandardCharsets.UTF_8));
        // the sample package, whose way out passes a report screen (type 20, as DiagnosisSessionTest lays it out)
        // and a cloud call of the engine (as ZooCloudCallsTest sends it)
        String screens = new String(Files.readAllBytes(Paths.get("stubs/engine/screens.txt")), StandardCharsets.UTF_8)
                .replace("on esc finish", "on esc report")
                // live data in pages (state 1): the app shows them on its own data-stream screen
                .replace("item Enter mileage\n", "item Enter mileage\nitem Live data pages\n")
                .replace("on 2 mileage\n", "on 2 mileage\non 3 pages\n")
                + "\nscreen pages\ntype 10\ntitle Live data pages\nstate 1\ncount 2\nblk 0001\nstr Battery voltage\n"
                + "str ${VOLTAGE}\nstr mV\nstr\nblk 0002\nstr Engine speed\nstr 850\nstr rpm\nstr\nstr\nstr\nstr\n"
                + "on cont pages\non esc menu\n"
                + "\nscreen report\ntype 20\nflag 1\ncount 1\nstr VF1TEST0000000001\nu32 12345\nstr Demo car\n"
                + "str Demo vehicle\nstr Engine\nu16 0\nu16 1\nitem P0300|Random misfire|Current\nu16 0\nstr\nstr\n"
                + "on * cloud\n"
                // the engine's cloud call (type 17: handler 1 = call service, the answer in a file), then the end
                + "\nscreen cloud\ntype 17\nu8 1\nu8 1\nu16 0\nstr draronex.net.autovin\nstr /autovin_log/add\n"
                + "str {\"vin\":\"VF1TEST0000000001\"}\nstr application/json\nu8 1\non * finish\n";
        Files.write(new File(version, "screens.txt").toPath(), screens.getBytes(StandardCharsets.UTF_8));
        new File(version, "libscan_r27d.so").createNewFile();
        System.out.println("installed package: " + version);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"BENZ/CarIcon.ico", "BENZ/V1.10/BENZ.mdb"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        cloud.putFile("packages/BENZ/EN/V1.10/BENZ_V1.10.zip", bytes.toByteArray());
        // an ECU file of this device in the cloud's BraleVia store
        cloud.putFile("bralevia/SN-1/ecu/engine.bin", new byte[]{1, 2});
        // the serial firmware of the VCI's type (162: vcia2.bin), 2.05, newer than the VCI stand-in's 1.00: the start
        // page downloads it into the bins, and the app upgrades the VCI with it once the VCI connects
        byte[] firmware = new byte[12292];
        firmware[4098] = firmware[12290] = 0x05;
        firmware[4099] = firmware[12291] = 0x02;
        cloud.putFile("vci/162/vcia2.bin", firmware);
        File storage = new File(DiagnosisPaths.draronexDir(app));
        storage.mkdirs();
        ShadowStatFs.registerStats(storage, 25600, 25600, 25600);
    }

    /** A VCI bonded over Bluetooth whose SPP socket the VCI stand-in serves. */
    private void bondVci() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(VCI_MAC);
        Shadows.shadowOf(device).setName("VCI-A200");
        Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Shadows.shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(SPP)});
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        say("Bluetooth: " + device.getName() + " " + VCI_MAC + " bonded");
    }

    /** The VCI stand-in answers on the SPP socket that the app opened to the bonded VCI. */
    private void serveSpp() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        BluetoothSocket socket = null;
        while (socket == null && System.currentTimeMillis() < end) {
            tick();
            BleConnection connection = (BleConnection) PeripheralManager.getInstance().peripherals.get(VCI_MAC);
            if (connection != null && connection.sppConnection != null && connection.sppConnection.dataChannel != null) {
                socket = connection.sppConnection.dataChannel.socket;
            }
        }
        if (socket == null) {
            say("(the app opened no SPP socket)");
            return;
        }
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
        Thread serve = new Thread(() -> {
            try {
                vci.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            } catch (Exception e) {
                // the app closed its socket
            }
        }, "vci-spp");
        serve.setDaemon(true);
        serve.start();
    }

    private static void bind(Application app, String action, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        Service service = Robolectric.setupService(serviceClass);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    // ------------------------------------------------------------------ the web UI and what it sees

    private static void job(String name) {
        System.out.println();
        System.out.println("=== job: " + name);
    }

    private static void say(String line) {
        System.out.println("  " + line);
    }

    /** The web UI calls an action of the plugin; its callback result and the events after it are printed. */
    private void ui(String action, String args) throws Exception {
        mark = sent.size();
        say("web UI: " + action + " " + args);
        plugin.execute(action, new JSONArray(args), new Printer(action + " result"));
    }

    /** Bounded wait (the main looper runs meanwhile) for a message since the last action that holds text. */
    private String await(String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            tick();
            for (int i = mark; i < sent.size(); i++) {
                if (sent.get(i).contains(text)) {
                    return sent.get(i);
                }
            }
        }
        say("(nothing with " + text + " within " + seconds + " s)");
        return null;
    }

    /** The next diagnosis screen of the given code that the app sends to the UI (DIAGNOSTIC_DATA), its body. */
    private JSONObject screen(int code) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            tick();
            for (int i = mark; i < sent.size(); i++) {
                JSONObject event = sent.get(i).startsWith("{") ? JSON.parseObject(sent.get(i)) : null;
                JSONObject data = event == null || !"DIAGNOSTIC_DATA".equals(event.getString("code")) ? null
                        : event.getJSONObject("data");
                if (data != null && data.getIntValue("code") == code) {
                    mark = i + 1;
                    return JSON.parseObject(data.getString("body"));
                }
            }
        }
        say("(no screen " + code + " within 10 s)");
        return null;
    }

    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /** 50 ms pass: on the main looper's clock (its delayed messages become due) and in real time. */
    private static void tick() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /** The requests that the stand-ins received since the last look. */
    private void standIns() {
        List<CloudStandIn.Received> received = cloud.allReceived();
        for (int i = cloudSeen; i < received.size(); i++) {
            say("cloud stand-in received: " + received.get(i).name);
        }
        cloudSeen = received.size();
        List<String> requests = vci.requests;
        if (requests.size() > vciSeen) {
            say("VCI stand-in received: " + requests.subList(vciSeen, requests.size()));
        }
        vciSeen = requests.size();
    }

    /** The user reads the privacy agreement and taps "agree". */
    private void acceptPrivacy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View agree = dialog.isShowing() ? dialog.findViewById(com.peldatix.R.id.policy_notice_tv1) : null;
            if (agree != null && agree.isShown()) {
                System.out.println("user: taps \"" + ((TextView) agree).getText() + "\"");
                agree.performClick();
            }
        }
    }

    private void show(Activity activity) {
        print(activity.getWindow().getDecorView(), "activity");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                print(dialog.getWindow().getDecorView(), "dialog");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            once("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String where) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = Shadows.shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && shown.add(where + " web page: " + url)) {
                System.out.println(where + " web page: " + url);
                // the WebView loads the page (Robolectric's does not): its client hears the load finish
                android.webkit.WebViewClient client = Shadows.shadowOf((WebView) view).getWebViewClient();
                if (client != null) {
                    client.onPageStarted((WebView) view, url, null);
                    client.onPageFinished((WebView) view, url);
                }
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            once(where + " text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), where);
            }
        }
    }

    private void once(String line) {
        if (shown.add(line)) {
            System.out.println(line);
        }
    }

    /** A callback of the web UI: prints (shortened) and keeps each result that the app sends. */
    private final class Printer extends CallbackContext {
        private final String name;

        Printer(String name) {
            super(name, plugin.webView);
            this.name = name;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            String text = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : String.valueOf(result.getMessage());
            boolean again = !sent.isEmpty() && sent.get(sent.size() - 1).equals(text);
            sent.add(text);
            if (!again) {   // a screen that the engine shows again (live data) is printed once
                say(name + ": " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
            }
        }
    }
}
