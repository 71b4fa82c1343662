package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.CloudCore;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.settings.ModelProfile;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import app.comm.channel.ConnectionTask;
import app.diagnosis.storage.DiagnosisPaths;
import stubs.cloud.CloudStandIn;

/** The web UI's cloud actions, run by the plugin's tasks on a core logged in at the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudActionsTest {

    CloudStandIn cloud;
    AppCore core;
    CloudCore.UiEvents ui;
    DiagnosticApplicationPlugin plugin;
    Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = new CloudStandIn().start();
        core = CloudCore.loggedIn(context, cloud);
        assertTrue(core.session.hasValidSession());
        ui = CloudCore.plugin(core);
        plugin = ui.applicationPlugin;
    }

    @After
    public void tearDown() {
        CloudCore.release(core);
        cloud.stop();
        ModelProfile.autoAuthServiceUri = "https://api.autoauth.com/autoauth/";
    }

    static JSONArray args(String... values) {
        JSONArray args = new JSONArray();
        for (String value : values) {
            args.put(value);
        }
        return args;
    }

    /** The data of the next event of this code. */
    JSONObject event(String code) throws InterruptedException {
        String json = ui.await(code);
        assertNotNull(code, json);
        return JSON.parseObject(json).getJSONObject("data");
    }

    @Test
    public void repairListAndTheStepsOfAnItemComeFromTheCloud() throws Exception {
        new PluginActionTask(plugin, 23).run();
        assertEquals("Oil service", event("USER_DOWNLOAD_REPAIR_LIST").getJSONObject("Result").getJSONArray("data")
                .getJSONObject(0).getString("name"));
        assertTrue(cloud.received("draronex.net.repair/repair/list").get(0).contains("SN0001"));
        new PluginJsonTask(plugin, args("{\"id\":\"R100\"}"), 14).run();
        assertEquals("Drain the oil", event("USER_DOWNLOAD_REPAIR_CHILDTABLE").getJSONObject("Result").getJSONArray("data").get(0));
        new PluginJsonTask(plugin, args("{}"), 14).run();
        assertEquals(1, event("USER_DOWNLOAD_REPAIR_CHILDTABLE").getIntValue("ErrorCode"));
    }

    @Test
    public void thirdPartyAccountsOfTheLoginAreListedAndRemoved() throws Exception {
        new CallbackTask(plugin, ui.callback(), 0).run();
        assertTrue(ui.await("tester@wechat") != null);
        new PluginCallbackTask(plugin, args("{\"platform\":\"wechat\"}"), ui.callback(), 1).run();
        assertEquals(0, JSON.parseObject(ui.await("ErrorCode")).getIntValue("ErrorCode"));
        // removed: the same request now names nothing the cloud holds
        new PluginCallbackTask(plugin, args("{\"platform\":\"wechat\"}"), ui.callback(), 1).run();
        assertEquals(1, JSON.parseObject(ui.await("ErrorCode")).getIntValue("ErrorCode"));
    }

    @Test
    public void expertLoginTypeIsAskedForThisDevice() throws Exception {
        new PluginJsonTask(plugin, args("{\"loginno\":\"expert1\",\"pwd\":\"secret\"}"), 20).run();
        assertEquals(2, event("EVENT_EXPERT_LOGIN_TYPE").getJSONObject("Result").getJSONObject("data").getIntValue("loginType"));
        assertTrue(cloud.received("draronex.net.expert/expert/logintype").get(0).contains("\"diag_sno\":\"SN0001\""));
        new PluginJsonTask(plugin, args("{\"loginno\":\"expert1\"}"), 20).run();
        assertEquals(1, event("EVENT_EXPERT_LOGIN_TYPE").getIntValue("ErrorCode"));
    }

    @Test
    public void bpicUrlsAreAppendedToTheirReport() throws Exception {
        new PluginJsonTask(plugin, args("{\"rep_guid\":\"G1\",\"urls\":[\"http://pics/1.jpg\"]}"), 22).run();
        assertEquals("http://pics/1.jpg", event("EVENT_BPIC_FINISH").getJSONObject("Result").getJSONArray("data").get(0));
        new PluginJsonTask(plugin, args("{\"rep_guid\":\"G1\"}"), 22).run();
        assertEquals(2, event("EVENT_BPIC_FINISH").getIntValue("ErrorCode"));
    }

    @Test
    public void vehicleIsFoundByItsVin() throws Exception {
        new PluginCallbackTask(plugin, args("{\"vin\":\"WVWZZZ1JZXW000001\"}"), ui.callback(), 2).run();
        assertTrue(ui.await("Golf IV") != null);
        new PluginCallbackTask(plugin, args("{\"vin\":\"WVWZZZ1JZXW999999\"}"), ui.callback(), 2).run();
        assertEquals(1, JSON.parseObject(ui.await("ErrorCode")).getIntValue("ErrorCode"));
    }

    @Test
    public void braleViaFilesOfTheDeviceReachTheUi() throws Exception {
        cloud.putFile("bralevia/SN0001/ecu/engine.bin", new byte[]{1, 2});
        new PluginJsonTask(plugin, args("{\"PageSize\":10,\"PageIndex\":0,\"parent_abs_path\":\"ecu\"}"), 6).run();
        JSONObject list = event("ECU_QC_DATA_LIST_FILE");
        assertEquals(0, list.getIntValue("errorCode"));
        assertEquals("engine.bin", list.getJSONArray("ecuFiles").getJSONObject(0).getString("name"));
        new PluginJsonTask(plugin, args("{\"PageSize\":10,\"parent_abs_path\":\"none\"}"), 6).run();
        assertEquals(20002, event("ECU_QC_DATA_LIST_FILE").getIntValue("errorCode"));
    }

    @Test
    public void aValidAutoAuthAccountIsKeptForTheEnginesFcaCalls() throws Exception {
        ModelProfile.autoAuthServiceUri = cloud.autoAuthUri();
        new ConnectionTask(4, args("{\"Username\":\"fca-user\",\"Password\":\"wrong\"}"), ui.callback()).run();
        assertEquals(2, JSON.parseObject(ui.await("code")).getIntValue("code"));
        assertEquals("", SharedPrefsCache.getInstance("AutoAuth").prefs.getString("Username", ""));
        new ConnectionTask(4, args("{\"Username\":\"fca-user\",\"Password\":\"fca-pass\",\"RememberMe\":\"1\"}"), ui.callback()).run();
        assertEquals(0, JSON.parseObject(ui.await("code")).getIntValue("code"));
        assertEquals("fca-pass", SharedPrefsCache.getInstance("AutoAuth").prefs.getString("Password", ""));
        // the engine's FCA request logs in with the kept account; the gateway unlock itself is refused
        String reply = com.draronex.dcloud.oem.fca.FCAAutoAuthSvc.doProcess("ADRequest", "{\"sessionID\":\"S\",\"ecuChallenge\":\"C\"}");
        assertEquals(CloudStandIn.REFUSED, JSON.parseObject(reply).getIntValue("code"));
    }

    @Test
    public void topologyFaultCodesAreLookedUp() throws Exception {
        new PluginJsonTask(plugin, new JSONArray("[{\"text\":\"BRAND=VW&ECUID=0x1A,1&FORMAT=A#2F\"},"
                + "{\"text\":\"BRAND=VW&ECUID=0x1A,1&FORMAT=A#0C\"}]"), 13).run();
        String found = ui.await("TOPOLOGY_FAULT_CODE");
        assertTrue(found, found.contains("Door lock motor") && found.contains("Supply voltage too low"));
        assertEquals("brand=VW&ecu=26&dtcValue=47,12&lang=EN", cloud.received("draronex-pubquery/malCode/findCode").get(0));
        new PluginJsonTask(plugin, new JSONArray("[{\"text\":\"BRAND=VW&ECUID=0x1A,1&FORMAT=A#01\"}]"), 13).run();
        assertTrue(ui.await("TOPOLOGY_FAULT_CODE").contains("\\\"ErrorCode\\\":1"));
    }

    @Test
    public void maintainDocIsAskedForThisProductAndLanguage() throws Exception {
        String code = DeviceCompat.getModel(context).toUpperCase().replaceAll(" ", "") + "_UM";
        String culture = core.settings.state.productInfo.getUserProfile().getCulture();
        cloud.putFile("manuals/" + code + "/" + culture + "/manual.pdf", new byte[]{1});
        new PluginActionTask(plugin, 18).run();
        assertEquals(cloud.fileUrl("manuals/" + code + "/" + culture + "/manual.pdf"),
                event("MAINTAIN_DOC_DETAIL").getJSONObject("Result").getString("downloadUrl"));
    }

    @Test
    public void phoneVerifyCodeIsSentToTheGivenNumber() throws Exception {
        new PluginStringTask(plugin, "+4915112345678", "{}", 0).run();
        assertTrue(event("ACCOUNT_ACTIVATE_RESULT").getJSONObject("Result").getBooleanValue("IsOK"));
        assertEquals("+4915112345678", JSON.parseObject(cloud.received("SendPhoneCheckCode").get(0)).getString("Phone"));
        new PluginStringTask(plugin, "", "{}", 0).run();
        assertEquals(2, event("ACCOUNT_ACTIVATE_RESULT").getIntValue("ErrorCode"));
    }

    @Test
    public void feedbackTextReachesTheCloud() throws Exception {
        new PluginJsonTask(plugin, args("{\"Content\":\"The screen stays dark\",\"Contact\":\"a@example.com\"}"), 2).run();
        assertTrue(event("COMMIT_FEEDBACK_RESULT").getJSONObject("Result").getBooleanValue("IsOK"));
        assertEquals("The screen stays dark", JSON.parseObject(cloud.received("AddCustomerFeedback").get(0)).getString("Content"));
        new PluginJsonTask(plugin, args("{\"Contact\":\"a@example.com\"}"), 2).run();
        assertEquals(2, event("COMMIT_FEEDBACK_RESULT").getIntValue("ErrorCode"));
    }

    @Test
    public void clearLingPaoCertificateDeletesTheCertificateOfTheEnginesCloudHandler() throws Exception {
        File dir = new File(DiagnosisPaths.draronexDir(context) + "/.Cert");
        dir.mkdirs();
        for (String name : new String[]{"TDS810Cert", "TDS810Cert.P12"}) {
            java.nio.file.Files.write(new File(dir, name).toPath(), "cert".getBytes(StandardCharsets.UTF_8));
        }
        new CallbackTask(plugin, ui.callback(), 2).run();
        assertEquals("SUCCESS", ui.sent.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        assertFalse(new File(dir, "TDS810Cert").exists());
        assertFalse(new File(dir, "TDS810Cert.P12").exists());
    }

    @Test
    public void uiPackageCheckAfterALoginNamesTheModel() throws Exception {
        core.settings.state.productInfo.getModelProfile().setCloudCheckUIUri(cloud.restUri());
        core.versionUpdater.checkNewVersion();
        long end = System.currentTimeMillis() + 10000;
        while (cloud.received("dev/ui").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(DeviceCompat.getModel(context), JSON.parseObject(cloud.received("dev/ui").get(0)).getString("model"));
    }

    @Test
    public void mailGoesOutWithEachOfItsAttachments() throws Exception {
        core.settings.state.networkAvailable = true;
        core.settings.state.productInfo.getModelProfile().setEmailSendUri(cloud.restUri());
        File reports = new File(app.diagnosis.storage.ReportPaths.reportsDir(context));
        reports.mkdirs();
        java.nio.file.Files.write(new File(reports, "a.pdf").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        java.nio.file.Files.write(new File(reports, "b.pdf").toPath(), "B".getBytes(StandardCharsets.UTF_8));
        new SendMailTask(plugin, args("report", "a@example.com", "see attachments",
                new File(reports, "a.pdf").getPath(), new File(reports, "b.pdf").getPath())).run();
        assertTrue(event("SEND_MAIL_RESULT").getBooleanValue("state"));
        assertEquals("A", new String(cloud.uploaded("mail/1/a.pdf"), StandardCharsets.UTF_8));
        assertEquals("B", new String(cloud.uploaded("mail/1/b.pdf"), StandardCharsets.UTF_8));
    }
}
