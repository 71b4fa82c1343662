package com.draronex.appcore.zoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.CloudCore;
import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyServiceImpl;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.dcloud.CryptoUtils;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.diagnostic.framework.RetryTask;
import com.draronex.settings.ModelProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.comm.channel.FilePacket;
import app.diagnosis.storage.DiagnosisPaths;
import app.pelnezo.ClientRecord;
import app.pelnezo.DavmClientContainer;
import stubs.cloud.CloudStandIn;

/** The engine's cloud requests, as the handlers take them from a request packet, at the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZooCloudCallsTest {

    CloudStandIn cloud;
    AppCore core;
    BaseProcessor processor;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud = new CloudStandIn().start();
        core = CloudCore.loggedIn(context, cloud);
        assertTrue(core.session.hasValidSession());
        processor = core.diagnosisRunner.controller;
    }

    @After
    public void tearDown() {
        CloudCore.release(core);
        cloud.stop();
        ModelProfile.onlineAuthServiceUri = "https://auth-us.vendor.example/AuthService.asmx/";
    }

    /** A request packet of the engine: the 276-byte header, then NUL-terminated strings. */
    static FilePacket request(String... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[276], 0, 276);
        for (String field : fields) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            out.write(0);
        }
        return FilePacket.parse(276, out.toByteArray());
    }

    static ByteReader reader(FilePacket packet) {
        ByteReader reader = new ByteReader();
        reader.reset(276, packet.getBody());
        return reader;
    }

    static int status(FilePacket packet) {
        return packet.getHeader().getFixedHeader().getSelectedIndex();
    }

    @Test
    public void aCloudRequestOfTheEngineReachesItsHandlerAndTheReplyGoesBackToTheEngine() throws Exception {
        // the DAVM service records the packets sent back to the engine
        final List<FilePacket> engine = new ArrayList<>();
        DAVMDummyServiceImpl service = new DAVMDummyServiceImpl(RuntimeEnvironment.getApplication(), new DavmClientContainer()) {
            @Override
            public boolean doInvoke(ClientRecord client, String func, Object param, String ai) {
                if (func.endsWith(".send")) {
                    engine.add(FilePacket.parse(276, ((DAVMParameter) param).getMessageContent()));
                }
                return true;
            }
        };
        service.register(0L, null, null);
        core.davmDummyServiceClient.hotspot.service = service;
        DiagnosticPackageInfo pkg = new DiagnosticPackageInfo();
        pkg.setApplicationId("LXH_SELFTEST");
        pkg.setSchema("SchemaV1");
        pkg.setVersionName("V1.00");
        pkg.setSelectedCulture("en-US");
        assertTrue(core.diagnosisRunner.runPackage(pkg));
        engine.clear();

        // a type-17 packet: handler 1 (call service), variant 1 (the answer written to a file), an empty block
        FilePacket request = request("draronex.net.autovin", "/autovin_log/add", "{\"vin\":\"WVWZZZ1JZXW000002\"}",
                "application/json");
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(request.getBody(), 0, 276);
        packet.write(new byte[]{1, 1, 0, 0}, 0, 4);
        packet.write(request.getBody(), 276, request.getBody().length - 276);
        packet.write(1);
        byte[] bytes = packet.toByteArray();
        bytes[0] = 17;
        DummyDAVMNotification n = DummyDAVMNotification.newInstance();
        n.setAppId("LXH_SELFTEST");
        n.setMessageType(120);
        n.setMessageContent(bytes);
        core.dispatchNotification(core.davmDummyServiceClient, n);

        assertTrue(cloud.received("draronex.net.autovin/autovin_log/add").get(0).contains("WVWZZZ1JZXW000002"));
        assertEquals(1, engine.size());
        FilePacket reply = engine.get(0);
        assertEquals(17, reply.getHeader().getFixedHeader().getType());
        assertEquals(65530, status(reply));
        byte[] body = reply.getBody();
        assertEquals(0, body[276] | body[277]);
        String[] texts = new String(body, 278, body.length - 278, StandardCharsets.UTF_8).split("\0", -1);
        assertEquals(texts[0], texts[1]);
        assertTrue(new String(Files.readAllBytes(new File(texts[0]).toPath()), StandardCharsets.UTF_8).contains("\"ok\""));
    }

    @Test
    public void aCloudRequestThatTheCloudRefusesGoesBackToTheEngineAsAnError() {
        // a VIN log without its VIN
        FilePacket packet = request("draronex.net.autovin", "/autovin_log/add", "{}", "application/json");
        new ZooCallServiceHandler().serve(core, processor, packet, 0, reader(packet));
        assertEquals(1, cloud.received("draronex.net.autovin/autovin_log/add").size());
        assertEquals(65530, status(packet));
        assertEquals(65534, ((packet.getBody()[0] & 0xFF) << 8) | (packet.getBody()[1] & 0xFF));
    }

    @Test
    public void ossDownloadOfTheEngineFetchesTheFileAndRepliesOk() throws Exception {
        cloud.putFile("draronex-private/cert/TDS810Cert", "certificate".getBytes(StandardCharsets.UTF_8));
        core.settings.state.productInfo.getModelProfile().setCloudBraleViaBaseUri(cloud.filesUri());
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        core.downloadServiceClient = new download.service.DownloadScheduler(events);
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".Cert/TDS810Cert");
        FilePacket packet = request("cert/TDS810Cert", target.getPath(), "");
        new ZooDownloadHandler().serve(core, processor, packet, 0, reader(packet));
        long end = System.currentTimeMillis() + 10000;
        while (status(packet) != 65530 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(65530, status(packet));
        assertEquals("certificate", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals(0, packet.getBody()[0] | packet.getBody()[1]);
        assertTrue(new String(packet.getBody(), StandardCharsets.UTF_8).contains("download ok."));

        // a file the store does not have: the engine gets 404
        FilePacket missing = request("cert/none", new File(target.getParent(), "none").getPath(), "");
        new ZooDownloadHandler().serve(core, processor, missing, 0, reader(missing));
        end = System.currentTimeMillis() + 10000;
        while (status(missing) != 65532 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(65532, status(missing));
        assertEquals(404, ((missing.getBody()[0] & 0xFF) << 8) | (missing.getBody()[1] & 0xFF));
    }

    @Test
    public void ossUploadOfTheEngineStoresTheFileAndRepliesItsPath() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine.log");
        Files.write(log.toPath(), "engine log".getBytes(StandardCharsets.UTF_8));
        FilePacket packet = request("/logs/engine.log", log.getPath());
        new ZooFileTransferHandler().serve(core, processor, packet, 0, reader(packet));
        assertEquals("engine log", new String(cloud.uploaded("logs/engine.log"), StandardCharsets.UTF_8));
        assertEquals(65530, status(packet));
        assertEquals(0, packet.getBody()[0] | packet.getBody()[1]);
        String[] texts = new String(packet.getBody(), 2, packet.getBody().length - 2, StandardCharsets.UTF_8).split("\0", -1);
        assertTrue(texts[0], texts[0].contains("logs/engine.log"));
    }

    @Test
    public void bpicSourcesAreAskedForAfterTheLogin() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (cloud.received("draronex.net.wx_diesel/commonDiagsourcebind/diagsource").isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("type=BPIC", cloud.received("draronex.net.wx_diesel/commonDiagsourcebind/diagsource").get(0));
        // the cloud's answer, kept in its file, is what the diagnosis menu looks its value ids up in
        end = System.currentTimeMillis() + 5000;
        while (!core.bpicManager.hasValueId("V1") && System.currentTimeMillis() < end) {
            core.bpicManager.cachedJson = null;
            Thread.sleep(50);
        }
        assertTrue(core.bpicManager.hasValueId("V1"));
        assertFalse(core.bpicManager.hasValueId("V9"));
    }

    @Test
    public void onlineAuthCallAndPinPriceAreRefusedByTheCloud() throws Exception {
        // outside China the online services go to the auth service of the setting
        ModelProfile.onlineAuthServiceUri = cloud.padServiceUri() + "/";
        FilePacket packet = request("draronex.net.online_s", "auth", "{}", "");
        new ZooCallServiceHandler().serve(core, processor, packet, 0, reader(packet));
        assertEquals(1, cloud.received("OnlineSCallService").size());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 0, 0}, packet.getBody());

        // the VW PIN price: refused, the engine gets 404 and the refusal's code
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[276], 0, 276);
        body.write(0);
        body.write(0);
        byte[] params = "{\"SubSys\":\"IMMO\"}".getBytes(StandardCharsets.UTF_8);
        body.write(params, 0, params.length);
        body.write(0);
        FilePacket pin = FilePacket.parse(276, body.toByteArray());
        PinHandler pinHandler = new PinHandler();
        pinHandler.serve(core, processor, pin, 0, reader(pin));
        long end = System.currentTimeMillis() + 5000;
        while (status(pin) != 65532 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(65532, status(pin));
        assertEquals(1, cloud.received("QueryPinPrice").size());
        String reply = new String(pin.getBody(), 2, pin.getBody().length - 2, StandardCharsets.UTF_8);
        assertEquals(404, ((pin.getBody()[0] & 0xFF) << 8) | (pin.getBody()[1] & 0xFF));
        assertTrue(reply, reply.contains("10403"));
        assertFalse(reply.isEmpty());
    }

    @Test
    public void aCertificateRequestOfTheEngineGetsThePasswordAndTheCertificateFile() throws Exception {
        File dir = new File(DiagnosisPaths.draronexDir(RuntimeEnvironment.getApplication()), ".Cert");
        dir.mkdirs();
        String cert = Base64.encodeToString("p12 file".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Files.write(new File(dir, "TDS810Cert").toPath(), CryptoUtils.encryptDes(
                "{\"cert\":\"" + cert + "\",\"pass\":\"pw1\"}").getBytes(StandardCharsets.UTF_8));
        FilePacket packet = request("TDS810DService", "GetCert", "", "");
        new ZooServiceHandler().serve(core, processor, packet, 0, reader(packet));
        assertEquals(65530, status(packet));
        assertEquals(0, packet.getBody()[0] | packet.getBody()[1]);
        String[] texts = new String(packet.getBody(), 2, packet.getBody().length - 2, StandardCharsets.UTF_8).split("\0", -1);
        JSONObject reply = JSON.parseObject(texts[0]);
        assertEquals("pw1", reply.getString("password"));
        assertEquals("p12 file", new String(Files.readAllBytes(new File(reply.getString("cert")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anAutoAuthUnlockWithoutItsFieldsGetsCode1AndTheSessionIsLoggedOut() {
        ModelProfile.autoAuthServiceUri = cloud.autoAuthUri();
        try {
            core.settings.state.networkAvailable = true;
            SharedPrefsCache.getInstance("AutoAuth").putString("Username", "fca-user");
            SharedPrefsCache.getInstance("AutoAuth").putString("Password", "fca-pass");
            FilePacket packet = request("FCAAutoAuth", "ADRequest", "", "");
            new ZooServiceHandler().serve(core, processor, packet, 0, reader(packet));
            assertEquals(65530, status(packet));
            String[] texts = new String(packet.getBody(), 2, packet.getBody().length - 2, StandardCharsets.UTF_8).split("\0", -1);
            assertEquals(1, JSON.parseObject(texts[0]).getIntValue("code"));
            assertEquals(1, cloud.received("autoauth/login").size());
            assertEquals(1, cloud.received("autoauth/logout").size());
        } finally {
            ModelProfile.autoAuthServiceUri = "https://api.autoauth.com/autoauth/";
        }
    }

    @Test
    public void aCloudRequestThatSucceedsIsMadeOnceAndOneThatFailsIsTriedAgain() {
        // the retry rule of the engine's cloud tasks (ZooCloudTask): a null result is a failure
        final int[] calls = new int[1];
        final StateResult[] answer = {new StateResult()};
        RetryTask task = new RetryTask() {
            @Override
            public StateResult doRequest() {
                calls[0]++;
                return answer[0];
            }

            @Override
            public boolean isSuccess(Object result) {
                return result != null;
            }
        };
        assertTrue(task.execute() == answer[0]);
        assertEquals(1, calls[0]);

        answer[0] = null;
        calls[0] = 0;
        assertTrue(task.execute() == null);
        assertEquals(3, calls[0]);
    }
}
