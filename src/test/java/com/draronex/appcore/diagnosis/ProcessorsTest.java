package com.draronex.appcore.diagnosis;

import app.AppStatics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyServiceImpl;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.peldatix.CommandTask;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.backup.DiagnosticDao;
import app.comm.channel.FilePacket;
import app.util.DeviceUtils;
import app.pelnezo.ClientRecord;
import app.pelnezo.DavmClientContainer;

/**
 * Screen packets as the engine sends them (type-120 notifications carrying the wire packet) go
 * through AppCore to the root processor that DiagnosticRunner builds; the UI message reaches the
 * plugin's event callback and the user's reply (as CommandTask and the plugin send it) goes back
 * to the DAVM service.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorsTest {
    private final List<JSONObject> ui = new ArrayList<>();
    /** What the DAVM service was asked: "send" packets and "ctrl" strings. */
    private final List<Object> engine = new ArrayList<>();
    private AppCore core;
    private DiagnosticRunner runner;

    @Before
    public void setUp() throws Exception {
        app.AppStatics.reset();
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        AppStatics.vendorProfile(app);
        core = AppStatics.diagnosisCore(app, ui);
        // the DAVM service records what it is asked instead of running an engine
        DAVMDummyServiceImpl service = new DAVMDummyServiceImpl(app, new DavmClientContainer()) {
            @Override
            public boolean doInvoke(ClientRecord client, String func, Object param, String ai) {
                if (func.endsWith(".send")) {
                    // a screen packet (type 120) is what the engine's VM unlocks the screen with
                    DAVMParameter p = (DAVMParameter) param;
                    engine.add(p.getMessageType() == 120 ? FilePacket.parse(276, p.getMessageContent()) : p);
                } else if (func.endsWith(".ctrl")) {
                    engine.add(param.toString());
                }
                return true;
            }
        };
        service.register(0L, null, null);
        core.davmDummyServiceClient.hotspot.service = service;
        runner = core.diagnosisRunner;
        DiagnosticPackageInfo pkg = new DiagnosticPackageInfo();
        pkg.setApplicationId("LXH_SELFTEST");
        pkg.setText("Demo");
        pkg.setSchema("SchemaV1");
        pkg.setVersionName("V1.00");
        pkg.setSelectedCulture("en-US");
        assertTrue(runner.runPackage(pkg));
    }

    @After
    public void tearDown() {
        core.stopServices();
        DiagnosticApplicationPlugin.applicationContext = null;
    }

    /** The wire packet: 16-byte fixed header, title, info, size, body (numbers big-endian). */
    static byte[] packet(int type, String title, int count, int flag, int button, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(276 + body.length);
        b.put((byte) type).putShort((short) count).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .put((byte) 0).put((byte) flag).put((byte) button).putInt(0);
        b.put(title.getBytes(StandardCharsets.UTF_8));
        b.position(272);
        b.putInt(276 + body.length).put(body);
        return b.array();
    }

    /** Body items: String = UTF-8 + NUL, Integer = u16. */
    static byte[] body(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof String) {
                byte[] s = ((String) item).getBytes(StandardCharsets.UTF_8);
                out.write(s, 0, s.length);
                out.write(0);
            } else {
                int v = (Integer) item;
                out.write(v >> 8);
                out.write(v);
            }
        }
        return out.toByteArray();
    }

    /** The engine shows a screen; returns the body of the UI message it gives. */
    private JSONObject show(byte[] packet, int uiCode) {
        send(packet);
        assertTrue("no UI message " + uiCode, ui.size() > 0);
        JSONObject msg = ui.get(ui.size() - 1);
        assertEquals(msg.toJSONString(), uiCode, msg.getIntValue("code"));
        return JSON.parseObject(msg.getString("body"));
    }

    private void send(byte[] packet) {
        DummyDAVMNotification n = DummyDAVMNotification.newInstance();
        n.setAppId("LXH_SELFTEST");
        n.setMessageType(120);
        n.setMessageContent(packet);
        ui.clear();
        engine.clear();
        core.dispatchNotification(core.davmDummyServiceClient, n);
    }

    /** The packet sent back to the engine. */
    private FilePacket sent() {
        assertEquals(engine.toString(), 1, engine.size());
        assertTrue(engine.get(0) instanceof FilePacket);
        return (FilePacket) engine.get(0);
    }

    private static int key(FilePacket p) {
        return p.getHeader().getFixedHeader().getSelectedIndex();
    }

    private static void command(int mode, String json) throws Exception {
        new CommandTask(new JSONArray("[" + json + "]"), mode).run();
    }

    @Test
    public void menuGoesToTheUiAndTheSelectedItemBack() throws Exception {
        JSONObject menu = show(packet(1, "Demo vehicle", 2, 0, 0, body("Read trouble codes", "Live data")), 1);
        assertEquals("Demo vehicle", menu.getString("title"));
        assertTrue(menu.toJSONString(), menu.toJSONString().contains("Live data"));
        command(1, "{key:1}");
        assertEquals(1, key(sent()));
    }

    @Test
    public void aMenuItemWithACodeAfterItsTagKeepsItsPlace() throws Exception {
        JSONObject menu = show(packet(1, "Demo vehicle", 3, 0, 0, body("Read trouble codes", "Injector <x> #2", "Live data")), 1);
        assertEquals(menu.toJSONString(), 3, menu.getJSONArray("items").size());
        assertEquals("Live data", menu.getJSONArray("items").getString(2));
    }

    @Test
    public void troubleCodesGoToTheUiAndTheEraseKeyBack() throws Exception {
        JSONObject dtc = show(packet(9, "Trouble codes", 2, 0, 2, body(
                "P0300", "Random misfire", "Current", "", "P0171", "System too lean", "Pending", "",
                "", "Erase", "", "", "", 0, 0)), 9);
        assertTrue(dtc.toJSONString(), dtc.toJSONString().contains("P0171"));
        // requestDataEx {pt, key}: the key aimed at the trouble-code screen
        command(2, "{pt:9,key:65521}");
        assertEquals(0xFFF1, key(sent()));
        // the freeze-frame key names the code it is asked for: its index goes back as the focus
        engine.clear();
        command(2, "{pt:9,key:65525,params:[1]}");
        FilePacket freeze = sent();
        assertEquals(0xFFF5, key(freeze));
        assertEquals(1, freeze.getHeader().getFixedHeader().getFocusIndex());
        assertEquals("P0171", runner.diagnosisState.selectedName);
    }

    @Test
    public void aTroubleCodePageWithoutAnEraseButtonShowsNoneFromThePageBefore() {
        show(packet(9, "Trouble codes", 1, 0, 2, body("P0300", "Random misfire", "Current", "", "", "Erase", "", "", "", 0)), 9);
        JSONObject dtc = show(packet(9, "Trouble codes", 1, 0, 0, body("P0300", "Random misfire", "Current", "", "", "", "", "", "", 0)), 9);
        assertNull(dtc.toJSONString(), dtc.get("erase"));
    }

    @Test
    public void aLiveDataPageRequestIsAnsweredWithTheWindowTheUiShows() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 12; i++) {
            byte[] item = body("Value " + i, String.valueOf(i), "", "");
            b.write(new byte[]{0, 1, (byte) i}, 0, 3);
            b.write(item, 0, item.length);
        }
        byte[] tail = body("", "", "");
        b.write(tail, 0, tail.length);
        show(packet(10, "Live data", 12, 0, 0, b.toByteArray()), 10);
        byte[] page = packet(10, "Live data", 12, 0, 0, new byte[0]);
        page[7] = 0;
        page[8] = (byte) 0xFF;
        // the engine asks which rows to read (0xFF): the first 8 rows, end exclusive
        send(page);
        FilePacket first = sent();
        assertEquals(0xFFF9, key(first));
        assertEquals(0, first.getHeader().getFixedHeader().getItemIndex());
        assertEquals(9, first.getHeader().getFixedHeader().getItemCount());
        // the UI scrolled to rows 3..6 (key -2 with the window)
        command(1, "{key:-2,params:[3,6]}");
        send(page);
        FilePacket scrolled = sent();
        assertEquals(0xFFF9, key(scrolled));
        assertEquals(3, scrolled.getHeader().getFixedHeader().getItemIndex());
        assertEquals(7, scrolled.getHeader().getFixedHeader().getItemCount());
    }

    @Test
    public void aScreenNoProcessorKnowsIsLeftWithEsc() {
        send(packet(99, "Unknown", 0, 0, 0, new byte[0]));
        assertEquals("[UNLOCK_WITH_SELECTED_KEY,65532]", engine.toString());
        assertTrue(ui.isEmpty());
    }

    @Test
    public void liveDataGoesToTheUiAndEscBack() throws Exception {
        // per item: id block (u16 length + bytes), name, value, unit, help; then one skipped string
        // and two button titles
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{{0, 2, 0, 1}, body("Battery voltage", "12.5", "V", ""),
                {0, 2, 0, 2}, body("Engine speed", "850", "rpm", ""), body("", "", "")}) {
            b.write(part, 0, part.length);
        }
        byte[] live = packet(10, "Live data", 2, 0, 0, b.toByteArray());
        JSONObject cds = show(live, 10);
        assertTrue(cds.toJSONString(), cds.toJSONString().contains("Battery voltage"));
        // the screen is released at once to be refreshed: continue (0xFFF9) with the shown window
        assertTrue(engine.toString(), engine.get(0).toString().startsWith("UNLOCK_USED_BY_CDS_ACT,65529|"));
        // ESC is kept and given on the engine's next refresh of the screen
        command(1, "{key:65532}");
        send(live);
        assertTrue(engine.toString(), engine.toString().contains("65532"));
    }

    @Test
    public void liveDataButtonTextsWithQuotesReachTheUiAsWritten() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{{0, 2, 0, 1}, body("Battery voltage", "12.5", "V", ""),
                body("", "Save \"A\"", "C:\\log")}) {
            b.write(part, 0, part.length);
        }
        byte[] live = packet(10, "Live \"data\"", 1, 0, 0, b.toByteArray());
        JSONObject cds = show(live, 10);
        assertEquals("Live \"data\"", cds.getString("title"));
        assertEquals("Save \"A\"", cds.getString("userBtn1Text"));
        assertEquals("C:\\log", cds.getString("userBtn2Text"));
        // later refreshes of the page are written by the other form of the message
        cds = show(live, 10);
        assertEquals("Save \"A\"", cds.getString("userBtn1Text"));
        assertEquals("C:\\log", cds.getString("userBtn2Text"));
    }

    @Test
    public void aTpmsScreenWithAnActiveTireBeforeAnyInputIsContinued() {
        // header bytes, no menu items, no menus, one tire whose state is active (1), no DTC or programming
        // info, no learn menu, no sensor info, no cars
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{{0, 0, 0, 0, 0, 0, 0, 1, 1}, body("ID1"), {0}, body(""), {0},
                body("", "", "230"), {0}, body("", "", ""), {0, 0}, body(""), {0, 0, 0, 0, 0}, body(""),
                {0, 0, 0}, body(""), {0}, body(""), {0, 0}}) {
            b.write(part, 0, part.length);
        }
        JSONObject tpms = show(packet(43, "TPMS", 0, 0, 0, b.toByteArray()), 43);
        assertEquals("ID1", tpms.getJSONArray("tires").getJSONObject(0).getString("activeId"));
        assertEquals("[UNLOCK_WITH_SELECTED_KEY,65529]", engine.toString());
    }

    @Test
    public void aTroubleCodeTextWithQuotesReachesTheUiAsWritten() {
        // the report data of all modules (type 20, flag 4): VIN, model, mileage (u32), vehicle, path, one module
        // with no ECU info, one trouble code and no data stream, then no freeze frames
        JSONObject all = show(packet(20, "Report", 1, 4, 0, body("VF1TEST0000000001", "Demo car", 0, 12345,
                "Demo vehicle", "Engine", "Engine", 0, 1, "P0130", "O2 sensor \"B1S1\" circuit", "Current", 0, "")), 101);
        JSONObject code = all.getJSONArray("moduleData").getJSONObject(0).getJSONArray("troubleCode").getJSONObject(0);
        assertEquals("O2 sensor \"B1S1\" circuit", code.getString("text"));
    }

    @Test
    public void inputGoesToTheUiAndTheTypedValueBack() throws Exception {
        JSONObject input = show(packet(5, "Mileage", 7, 'N', 0, body("Mileage (km)", "0")), 5);
        assertEquals("NUMERIC", input.getJSONArray("fields").getJSONObject(0).getString("fieldType"));
        DiagnosticApplicationPlugin.diagnosticInput2(new JSONArray("[{key:65530,values:['12345']}]"));
        FilePacket reply = sent();
        assertEquals(0xFFFA, key(reply));
        assertEquals("12345", new String(reply.getBody(), reply.getBodyIndex(), 5, StandardCharsets.UTF_8));
    }

    @Test
    public void aHexPageWhoseFileIsMissingIsStillAnsweredOnSave() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "no-such.bin").getPath();
        JSONObject hex = show(packet(18, "Hex", 0, 0, 0, body(path)), 18);
        assertEquals("", hex.getString("hexData"));
        DiagnosticApplicationPlugin.diagnosticInput2(new JSONArray("[{key:65530,values:['[]']}]"));
        assertEquals(0xFFFA, key(sent()));
    }

    @Test
    public void anImmoReplyIsMatchedToItsRequestWhoseKeyHasTheHighBitSet() {
        byte[] request = {(byte) 0x80, 0x12, (byte) 0x90, 0x00, 0x00, 0x00};
        byte[] reply = {(byte) 0x80, (byte) 0x90, 0x12, 0x00, 0x01, 0x55, 0x00};
        List<FrameMatch> frames = ImmoProcessor.scanFramesByKey(request, reply, reply.length);
        assertEquals(1, frames.size());
        assertTrue(frames.get(0).found);
        assertEquals(7, frames.get(0).packetSize);
    }

    @Test
    public void reportEndEndsTheRunWithItsReport() {
        // a device that asks no report details: the end stores the report at once
        runner.diagnosisState.settings.getModelProfile().setNoSupportNewReport(true);
        // the menu starts the report; then report data of one module (type 20, flag 1): VIN, mileage (u32), name,
        // path, module, no ECU info, one trouble code, no data stream, no freeze frame, no TPMS
        show(packet(1, "Demo vehicle", 1, 0, 0, body("Read trouble codes")), 1);
        send(packet(20, "Report", 1, 1, 0, body("VF1TEST0000000001", 0, 12345, "Demo car", "Demo vehicle", "Engine",
                0, 1, "P0300", "Random misfire", "Current", 0, "", "")));
        JSONObject end = show(packet(14, "End of diagnosis", 0, 0, 0, new byte[0]), 14);
        assertEquals(0, end.getIntValue("errorCode"));
        // the report stored for the run: the vehicle, the package, and the module's trouble code
        DiagnosticReportModel report = new DiagnosticDao(0).queryReport(end.getIntValue("reportId"));
        assertNotNull(report);
        assertEquals("Demo car", report.vehicle);
        assertEquals("LXH_SELFTEST", report.pack_id);
        String content = DeviceUtils.gzipDecompressToString(report.content);
        assertTrue(content, content.contains("VF1TEST0000000001") && content.contains("P0300"));
    }
}
