package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.draronex.appcore.thirdservice.ScanCodeActivity;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.UserProfile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import stubs.hotspot.HostapdStandIn;
import stubs.vci.VciStandIn;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import app.AppStatics;

/** The start from the launcher, the privacy agreement, and plugin actions of the started app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A web UI callback: keeps what the app sends back. */
    static final class Recorder extends CallbackContext {
        final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

        Recorder(DiagnosticApplicationPlugin plugin) {
            super("test", plugin.webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : String.valueOf(result.getMessage()));
        }

        String next(String contains) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            for (String r; (r = results.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (r.contains(contains)) {
                    return r;
                }
            }
            return null;
        }
    }

    private MainActivity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /** Starts MainActivity from the launcher intent and idles until the UI page is loaded. */
    private MainActivity start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        for (int i = 0; i < 40 && page() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        return activity;
    }

    private String page() {
        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        if (plugin == null || plugin.webView == null) {
            return null;
        }
        return shadowOf((WebView) plugin.webView.getView()).getLastLoadedUrl();
    }

    @Before
    public void setUp() {
        AppStatics.reset();
    }

    @After
    public void tearDown() {
        // (finishEx ends the process: the activity is only destroyed here)
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // the app's statics outlive the test's application: the next test starts anew
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            DiagnosticApplicationPlugin.applicationContext.stopServices();
        }
        ShadowDialog.reset();
        ShadowProcess.clearKilledProcesses();
        AppStatics.reset();
    }

    @Test
    public void launcherStartLoadsTheUiPageAndThePluginAnswersThroughCordova() throws Exception {
        start();
        // the embedded UI package is installed and its page loaded
        String url = page();
        assertNotNull(url);
        assertTrue(url, url.endsWith("/ui/ROBOLECTRIC/1/index.html"));
        assertTrue(new java.io.File(url.substring("file://".length())).isFile());
        assertNotNull(DiagnosticApplicationPlugin.applicationContext);
        // the VCI firmware of the assets is copied into the bins folder
        assertTrue(new java.io.File(activity.getFilesDir(), "bins/OTA-V1.0.8.bin").isFile());

        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        Recorder events = new Recorder(plugin);
        plugin.execute("registerEvent", new JSONArray(), events);
        // one action of the web UI, through Cordova's plugin manager (the plugin is registered in config.xml)
        plugin.webView.getPluginManager().exec("DiagnosticApplicationPlugin", "getDiagPath", "cb1", "[]");
        String event = events.next("DIAGNOSTIC_PATH");
        assertNotNull(event);
        assertTrue(event, event.contains("Diagnosis"));
    }

    @Test
    public void externalVciBinsAreMovedInAndThenTheAssetsAreNotCopied() throws Exception {
        java.io.File external = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Diagnosis/vci");
        assertTrue(external.mkdirs());
        java.nio.file.Files.write(new java.io.File(external, "VCI_A.bin").toPath(), new byte[]{1, 2, 3});
        start();
        java.io.File bins = new java.io.File(activity.getFilesDir(), "bins");
        assertEquals(3, new java.io.File(bins, "VCI_A.bin").length());
        assertFalse(new java.io.File(external, "VCI_A.bin").exists());
        assertFalse(new java.io.File(bins, "OTA-V1.0.8.bin").exists());
        assertNotNull(page());
    }

    /** A device of the family that shows the agreement: package suffix SMARTBT. */
    private void smartBtDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).packageName =
                app.getPackageName() + ".smartbt";
    }

    private Dialog agreement() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.policy_notice_tv1) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void privacyAgreementAcceptedIsStoredAndDeclinedEndsTheApp() throws Exception {
        smartBtDevice();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrivacyAgreement", 0);
        start();
        Dialog dialog = agreement();
        assertNotNull("the agreement is shown while nothing is stored", dialog);
        dialog.findViewById(R.id.policy_notice_tv1).performClick();   // "Agree"
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("true", prefs.getString("myKey", null));
        controller.pause().stop().destroy();

        // once agreed, the next start shows no agreement
        ShadowDialog.reset();
        start();
        assertNull(agreement());
        controller.pause().stop().destroy();

        // declined: nothing is stored and the app is told to end (message 3, half a second later)
        prefs.edit().clear().commit();
        ShadowDialog.reset();
        start();
        agreement().findViewById(R.id.policy_notice_tv2).performClick();   // "Disagree"
        assertNull(prefs.getString("myKey", null));
        assertTrue(activity.getMainThreadHandler().hasMessages(3));
        activity.getMainThreadHandler().removeMessages(3);   // its forceFinish would exit the test JVM
    }

    @Test
    public void languageAndUnitActionsSaveTheProfileAndGetApplicationProfileReadsThemBack() throws Exception {
        start();
        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        Recorder events = new Recorder(plugin);
        plugin.execute("registerEvent", new JSONArray(), events);
        plugin.execute("setLanguage", new JSONArray().put("de-DE"), new Recorder(plugin));
        assertEquals("{\"code\":\"EVENT_X_SETTINGS_CHANGE\",\"data\":true,\"from\":\"setApplicationProfileCulture\"}",
                events.next("setApplicationProfileCulture"));
        // the package service is told the culture it builds its trees in, right after that event
        for (int i = 0; i < 100 && !"de-DE".equals(DiagnosticApplicationPlugin.applicationContext.packageManager.getCulture()); i++) {
            Thread.sleep(20);
        }
        assertEquals("de-DE", DiagnosticApplicationPlugin.applicationContext.packageManager.getCulture());
        plugin.execute("setApplicationProfileUnit", new JSONArray().put("imperial"), new Recorder(plugin));
        assertNotNull(events.next("setApplicationProfileUnit"));
        // saved in profile.json: a reload from the file has both
        UserProfile saved = ApplicationProfileStore.getApplicationProfile(activity, true).getUserProfile();
        assertEquals("de-DE", saved.getCulture());
        assertEquals("imperial", saved.getUnit());

        Recorder profile = new Recorder(plugin);
        plugin.execute("getApplicationProfile", new JSONArray(), profile);
        String json = profile.next("culture");
        assertTrue(json, json.contains("\"culture\":\"de-DE\"") && json.contains("\"unit\":\"imperial\""));
    }

    /** The hotspot service's stand-in answers once the VDI binder waits for it. */
    private static HostapdStandIn hostapd() throws java.io.IOException {
        HostapdStandIn hostapd = new HostapdStandIn();
        hostapd.answerWhen = AppStatics::waiting;
        return hostapd.start();
    }

    @Test
    public void hotspotBindingBindsTheVdiSerialAndTellsTheUi() throws Exception {
        HostapdStandIn hostapd = hostapd();
        try {
            start();
            DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
            Recorder events = new Recorder(plugin);
            plugin.execute("registerEvent", new JSONArray(), events);
            plugin.execute("bindBocshVdi", new JSONArray().put("1234567890"), new Recorder(plugin));
            String bound = events.next("EVENT_BOCSH_VDI_BIND");
            assertNotNull(bound);
            assertTrue(bound, bound.contains("\"enabled\":true"));
            assertEquals("[bind 1234567890]", hostapd.received.toString());
        } finally {
            hostapd.stop();
        }
    }

    @Test
    public void hotspotBindingRefusesABadSerialAndUnbindsWithZeros() throws Exception {
        HostapdStandIn hostapd = hostapd();
        hostapd.serial = "1234567890";
        try {
            start();
            DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
            Recorder events = new Recorder(plugin);
            plugin.execute("registerEvent", new JSONArray(), events);
            // nine digits: refused without asking the hotspot
            plugin.execute("bindBocshVdi", new JSONArray().put("123456789"), new Recorder(plugin));
            assertTrue(events.next("EVENT_BOCSH_VDI_BIND").contains("\"enabled\":false"));
            assertTrue(hostapd.received.isEmpty());
            // all zeros unbinds, and the profile keeps it
            plugin.execute("bindBocshVdi", new JSONArray().put("0000000000"), new Recorder(plugin));
            assertTrue(events.next("EVENT_BOCSH_VDI_BIND").contains("\"enabled\":false"));
            assertEquals("0000000000", hostapd.serial);
            UserProfile saved = ApplicationProfileStore.getApplicationProfile(activity, true).getUserProfile();
            assertEquals("0000000000", saved.getBocshResponse().ssid);
        } finally {
            hostapd.stop();
        }
    }

    @Test
    public void aVdiSerialSavedByAnEarlierBindIsBoundAgainAtTheStart() throws Exception {
        HostapdStandIn hostapd = hostapd();
        try {
            SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
            app.hotspot.ApInfo saved = new app.hotspot.ApInfo();
            saved.ssid = "1234567890";
            store.getProfile().getUserProfile().setBocshResponse(saved);
            ApplicationProfileStore.saveApplicationProfile(store.getProfile());
            start();
            for (int i = 0; i < 500 && (hostapd.received.isEmpty() || AppStatics.waiting()); i++) {
                Thread.sleep(10);
            }
            assertEquals("[bind 1234567890]", hostapd.received.toString());
        } finally {
            hostapd.stop();
        }
    }

    @Test
    public void barcodeScanStartsTheScanScreenAndReturnsItsResultToTheUi() throws Exception {
        start();
        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        Recorder callback = new Recorder(plugin);
        plugin.execute("startBarcodeScan", new JSONArray(), callback);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanCodeActivity.class.getName(), started.getComponent().getClassName());
        // the scan screen returns the code
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "LSVAA4182E2000001"));
        assertEquals("LSVAA4182E2000001", callback.next("LSVAA"));
    }

    /** The next activity that the app started (within a few seconds), or null. */
    private static Intent nextStarted() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void openAppStartsAnInstalledAppAndThePdfAnswerKeepsTheEventChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName main = new android.content.ComponentName("com.example.companion", "com.example.companion.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        java.io.File pdf = new java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "manual.pdf");
        java.nio.file.Files.write(pdf.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        start();
        DiagnosticApplicationPlugin.applicationContext.settings.state.networkAvailable = true;
        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        LinkedBlockingQueue<PluginResult> events = new LinkedBlockingQueue<>();
        plugin.execute("registerEvent", new JSONArray(), new CallbackContext("events", plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(result);
            }
        });
        shadowOf(app).clearNextStartedActivities();

        // an app that is not installed: nothing starts
        plugin.execute("openApp", new JSONArray().put("com.example.none"), new Recorder(plugin));
        assertNull(nextStarted());
        plugin.execute("openApp", new JSONArray().put("com.example.companion"), new Recorder(plugin));
        assertEquals(main, nextStarted().getComponent());
        // with a file: it goes to the companion as a content URI, not a file:// one
        plugin.execute("openApp", new JSONArray().put("com.example.companion").put(pdf.getAbsolutePath()), new Recorder(plugin));
        assertEquals("content", nextStarted().getData().getScheme());

        // the product manual opens in a viewer; the answer leaves the event channel open
        plugin.execute("openApp", new JSONArray().put("LXH_VIR_PDF_FILE"), new Recorder(plugin));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
        PluginResult answer = events.poll(5, TimeUnit.SECONDS);
        while (answer != null && !String.valueOf(answer.getStrMessage()).endsWith("manual.pdf")) {
            answer = events.poll(5, TimeUnit.SECONDS);
        }
        assertNotNull(answer);
        assertTrue(answer.getKeepCallback());
    }

    /** A VCI on a serial port (the stand-in's address) in the device's model profile, no BLE VCI. */
    private static void vciOnTheSerialPort(VciStandIn vci) {
        ModelProfile model = SettingsStore.getInstance(RuntimeEnvironment.getApplication()).getModelProfile();
        model.setCustomSerialPort(vci.address());
        model.setDownloadVciModel(false);
        model.setBleVCI(false);
        ApplicationProfileStore.saveApplicationProfile(SettingsStore.getInstance(RuntimeEnvironment.getApplication()).getProfile());
    }

    @Test
    public void selfTestActionAsksTheVciForEachItemAndReportsItsResultToTheUi() throws Exception {
        VciStandIn vci = new VciStandIn();
        vci.start();
        try {
            vci.failedLines.add("CAN_BUS");
            vciOnTheSerialPort(vci);
            start();
            DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
            Recorder events = new Recorder(plugin);
            plugin.execute("registerEvent", new JSONArray(), events);
            // the VIN scan connects the VCI
            plugin.execute("scanVin", new JSONArray(), new Recorder(plugin));
            assertNotNull(events.next("LXH_VINSCAN"));
            plugin.execute("startSelfTest", new JSONArray(), new Recorder(plugin));
            // the item list (id 0) first, then one result per item as the VCI answers it, up to the last one
            assertTrue(events.next("SELF_TEST_RESULT").contains("\"id\":0"));
            String j1587 = events.next("\"id\":1}");
            assertTrue(j1587, j1587.contains("\"result\":true"));
            String canBus = events.next("\"id\":5}");
            assertTrue(canBus, canBus.contains("\"result\":false"));
            String last = events.next("\"id\":26}");
            assertTrue(last, last.contains("\"result\":true"));
            assertTrue(vci.requests.contains("SELFTEST V8V_SINGAL"));
        } finally {
            vci.stop();
        }
    }

    @Test
    public void vinScanActionReadsTheVinFromTheVciAndSendsItToTheUi() throws Exception {
        VciStandIn vci = new VciStandIn();
        vci.start();
        try {
            vciOnTheSerialPort(vci);
            start();
            DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
            Recorder events = new Recorder(plugin);
            plugin.execute("registerEvent", new JSONArray(), events);
            // a stop with no scan running, then a scan that the VCI gives no VIN, stopped: it ends its run
            Recorder stop = new Recorder(plugin);
            plugin.execute("stopScanVin", new JSONArray(), stop);
            assertEquals("SUCCESS", stop.next("SUCCESS"));
            plugin.execute("scanVin", new JSONArray(), new Recorder(plugin));
            for (int i = 0; i < 100 && !vci.requests.contains("VIN"); i++) {
                Thread.sleep(50);
            }
            plugin.execute("stopScanVin", new JSONArray(), stop);
            assertEquals("SUCCESS", stop.next("SUCCESS"));
            assertNotNull(events.next("{\"code\":3,\"appId\":\"LXH_VINSCAN\",\"body\":\"\"}"));
            // the next scan runs and reads the VIN
            vci.vin = "LSVAA4182E2000001";
            plugin.execute("scanVin", new JSONArray(), new Recorder(plugin));
            String vin = events.next("LSVAA4182E2000001");
            assertNotNull(vin);
            assertTrue(vin, vin.contains("\"appId\":\"LXH_VINSCAN\""));
            assertTrue(vci.requests.contains("VIN"));
        } finally {
            vci.stop();
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {stubs.render.ShadowSizedWebView.class, stubs.render.ShadowPdfEngine.class})
    public void printPdfWritesThePageAsAPdfAndAnEmptyPathFails() throws Exception {
        start();
        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        Recorder events = new Recorder(plugin);
        plugin.execute("registerEvent", new JSONArray(), events);
        String path = app.diagnosis.storage.ReportPaths.reportsDir(activity) + "/Report 1.pdf";
        String pdf = ExportState.buildExportPath(path);
        assertEquals("{\"code\":\"PRINT_PDF_RESULT\",\"data\":{\"path\":\"" + pdf + "\",\"state\":true},\"from\":\"printPdf\"}",
                printPdf(plugin, events, path));
        byte[] head = new byte[4];
        try (java.io.InputStream in = new java.io.FileInputStream(pdf)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("%PDF", new String(head, java.nio.charset.StandardCharsets.US_ASCII));
        // its progress dialog, shown on the activity, is closed again
        assertFalse(org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals("{\"code\":\"PRINT_PDF_RESULT\",\"data\":{\"state\":false},\"from\":\"printPdf\"}",
                printPdf(plugin, events, ""));
    }

    private static String printPdf(DiagnosticApplicationPlugin plugin, Recorder events, String path) throws Exception {
        plugin.execute("printPdf", new JSONArray().put(path), new Recorder(plugin));
        String result = "";
        for (int i = 0; i < 100 && !result.contains("PRINT_PDF_RESULT"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            result = String.valueOf(events.results.poll(50, TimeUnit.MILLISECONDS));
        }
        return result;
    }

    @Test
    public void forceStopActionStopsTheServicesAndEndsTheProcess() throws Exception {
        start();
        DiagnosticApplicationPlugin plugin = DiagnosticApplicationPlugin.instance;
        plugin.execute("forceStop", new JSONArray(), new Recorder(plugin));
        long end = System.currentTimeMillis() + 5_000;
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
