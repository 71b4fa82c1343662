package com.draronex.appcore.runner;

import app.AppStatics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyServiceImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;
import com.peldatix.CommandTask;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.ralmezo.platform.MyExport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.backup.DiagnosticDao;

/**
 * A diagnosis session: DiagnosticRunner runs a package (stubs/engine/screens.txt) on the engine
 * stand-in; its screens reach the web UI through the plugin's event callback, the replies go in as
 * CommandTask sends them, and the end stores the report.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisSessionTest {
    private final LinkedBlockingQueue<JSONObject> ui = new LinkedBlockingQueue<>();
    private AppCore core;
    private DiagnosticRunner runner;

    @Before
    public void setUp() throws Exception {
        app.AppStatics.reset();
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        // the model profile (profile.json) that a device has from its vendor
        // (every switch off, every number 0)
        ApplicationProfile stored = AppStatics.vendorProfile(app);
        ModelProfile profile = stored.getModelProfile();
        profile.setChanged(true);
        assertTrue(ApplicationProfileStore.saveApplicationProfile(stored));
        core = AppStatics.diagnosisCore(app, ui);
        runner = core.diagnosisRunner;
    }

    @After
    public void tearDown() {
        // a report form the test left unanswered would hold its processor's thread (the waiter is process-wide)
        com.draronex.diagnostic.framework.WaitHolder.waiter.wake();
        runner.stopCurrentPackage();
        core.stopServices();
        DiagnosticApplicationPlugin.applicationContext = null;
    }

    private DiagnosticPackageInfo demoPackage() throws Exception {
        // the sample package, whose way out now passes a report screen (type 20, flag 1: report data
        // of one module: VIN, mileage, name, path, module, no ECU info, one trouble code, no data
        // stream, no freeze frame, no TPMS)
        String screens = new String(Files.readAllBytes(Paths.get("stubs/engine/screens.txt")), StandardCharsets.UTF_8)
                .replace("on esc finish", "on esc report")
                + "\nscreen report\ntype 20\nflag 1\ncount 1\nstr VF1TEST0000000001\nu32 12345\nstr Demo car\n"
                + "str Demo vehicle\nstr Engine\nu16 0\nu16 1\nitem P0300|Random misfire|Current\nu16 0\nstr\nstr\n"
                + "on * finish\n";
        return installDemoPackage(screens);
    }

    /** The engine stand-in's package DEMO V1.00 with these screens, laid out as an installed package. */
    public static DiagnosticPackageInfo installDemoPackage(String screens) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "packages/DEMO/V1.00");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Files.write(new File(dir, "screens.txt").toPath(), screens.getBytes(StandardCharsets.UTF_8));
        File entry = new File(dir, "libscan_r27d.so");
        assertTrue(entry.createNewFile());
        DiagnosticPackageInfo pkg = new DiagnosticPackageInfo();
        pkg.setApplicationId("DEMO");
        pkg.setText("Demo");
        pkg.setSchema("SchemaV1");
        pkg.setVersionName("V1.00");
        pkg.setSelectedCulture("en-US");
        pkg.setInstallPath(dir.getPath());
        pkg.setEntryAssembly(entry.getPath());
        return pkg;
    }

    /** The next UI message of the package; the body as its JSON object. */
    private JSONObject next(int code) throws InterruptedException {
        JSONObject msg = ui.poll(8, TimeUnit.SECONDS);
        assertNotNull("no UI message, expected code " + code, msg);
        assertEquals(msg.toJSONString(), code, msg.getIntValue("code"));
        return JSON.parseObject(msg.getString("body"));
    }

    private static void reply(String json) throws Exception {
        new CommandTask(new JSONArray("[" + json + "]"), 1).run();
    }

    @Test
    public void packageRunsFromMenuThroughTroubleCodesAndInputToItsReportAndRunsAgain() throws Exception {
        DiagnosticPackageInfo pkg = demoPackage();
        assertTrue(runner.runPackage(pkg));
        // a device that is not activated counts the run as a trial use
        assertEquals(1, new DiagnosticDao(0).queryTryout().times.intValue());

        JSONObject menu = next(1);
        assertEquals("Demo vehicle", menu.getString("title"));
        assertTrue(menu.toJSONString().contains("Read trouble codes"));
        reply("{key:0}");

        JSONObject dtc = next(9);
        assertTrue(dtc.toJSONString().contains("P0300"));
        reply("{key:65532}");

        next(1);
        reply("{key:2}");
        next(5);
        // the web UI's diagnosticInput: {key, values}
        DiagnosticApplicationPlugin.diagnosticInput2(new JSONArray("[{key:65530,values:['12345']}]"));
        assertTrue(next(4).toJSONString().contains("Mileage entered: 12345 km"));
        reply("{key:65530}");

        next(1);
        reply("{key:65532}");
        // the report data of the report screen: the UI is asked for the report's details first
        JSONObject prompt = next(106);
        assertEquals("VF1TEST0000000001", prompt.getString("vin"));
        // the web UI sends the form back edited, with diagnosticInputEx {pt, key, values}
        prompt.put("vehicleNumber", "AB-123");
        org.json.JSONObject input = new org.json.JSONObject().put("pt", 14).put("key", 1)
                .put("values", new JSONArray().put(prompt.toJSONString()));
        for (int i = 0; i < 500 && !app.AppStatics.waiting(); i++) {
            Thread.sleep(10);
        }
        DiagnosticApplicationPlugin.runDiagnosticInputEx(new JSONArray().put(input));
        JSONObject end = next(14);
        assertNotNull(end);
        assertEquals(0, end.getIntValue("errorCode"));
        int reportId = end.getIntValue("reportId");
        assertTrue("reportId " + reportId, reportId > 0);
        assertNotNull(new DiagnosticDao(0).queryReport(reportId));
        // the end frees the engine (just after the UI hears it): the same session runs the package again
        for (int i = 0; i < 500 && core.davmDummyServiceClient.packageInfo != null; i++) {
            Thread.sleep(10);
        }
        assertTrue(runner.runPackage(pkg));
        assertEquals("Demo vehicle", next(1).getString("title"));
        // that run ends here, not in the next test
        assertTrue(runner.stopCurrentPackage());
        next(14);
    }

    @Test
    public void aReportFormSentBackWithoutMileageStillEndsTheSession() throws Exception {
        assertTrue(runner.runPackage(demoPackage()));
        next(1);
        reply("{key:65532}");
        JSONObject prompt = next(106);
        prompt.remove("mileage");
        org.json.JSONObject input = new org.json.JSONObject().put("pt", 14).put("key", 1)
                .put("values", new JSONArray().put(prompt.toJSONString()));
        for (int i = 0; i < 500 && !app.AppStatics.waiting(); i++) {
            Thread.sleep(10);
        }
        DiagnosticApplicationPlugin.runDiagnosticInputEx(new JSONArray().put(input));
        assertTrue(next(14).getIntValue("reportId") > 0);
    }

    @Test
    public void aFirstMessageScreenWithFrameKeyZeroReachesTheUi() throws Exception {
        // a message (type 4) whose flag 14 makes its index the frame key, here 0
        assertTrue(runner.runPackage(installDemoPackage("screen note\ntype 4\nflag 14\nindex 0\ntitle Note\n"
                + "str Ignition on.\non * finish\n\nscreen finish\ntype 14\ntitle End of diagnosis\n")));
        assertTrue(next(4).toJSONString().contains("Ignition on."));
        reply("{key:65530}");
        next(14);
    }

    @Test
    public void aForcedStopWhenTheEngineHasNoRunLeftEndsTheSession() throws Exception {
        assertTrue(runner.runPackage(demoPackage()));
        next(1);
        // the engine's run is over (no screen left to play) while the session still runs; the stop finds it
        // running, or the app has ended it already as a run's end does
        MyExport.shareTerminate();
        runner.stopCurrentPackage();
        // the close is answered on the responder thread at once: the session ends and the engine is released
        next(14);
        assertEquals(null, ((DAVMDummyServiceImpl) core.davmDummyServiceClient.hotspot.service).getPackageInfo());
    }

    @Test
    public void aDeviceNotActivatedIsRefusedOnceItsTrialUsesReachTheLimit() throws Exception {
        DiagnosticPackageInfo pkg = demoPackage();
        runner.tryoutLimiter.number = 1;
        // the one trial use: the run is counted
        assertTrue(runner.runPackage(pkg));
        next(1);
        assertTrue(runner.stopCurrentPackage());
        next(14);

        assertFalse(runner.runPackage(pkg));
        JSONObject end = next(14);
        assertEquals(10115, end.getIntValue("errorCode"));
        assertEquals(-1, end.getIntValue("reportId"));
        // the engine is not started again
        assertEquals(null, ((DAVMDummyServiceImpl) core.davmDummyServiceClient.hotspot.service).getPackageInfo());
    }
}
