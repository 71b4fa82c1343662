package app.datastream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.DiagnosticRunner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.DiagnosticEventBridge;
import com.peldatix.PluginActionTask;
import com.peldatix.PluginStringTask2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.dialog.QueueHolder;
import com.draronex.appcore.runner.DiagnosisSessionTest;
import app.handler.DataStreamPlayer;

import com.draronex.appcore.diagnosis.CdsProcessor2;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import app.AppStatics;

/**
 * Recording the live data that the CDS processor of a running package publishes (the plugin's
 * startDataStreamRecord / stopDataStreamRecord: a CSV and a .cds), exporting the
 * CSV with startDataStreamExport, and playing the .cds back (startDataStreamPlay).
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamRecordTest {
    private final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private AppCore core;
    private DiagnosticRunner runner;
    private DiagnosticApplicationPlugin plugin;
    private DiagnosticEventBridge bridge;
    private AppCore previous;

    @Before
    public void setUp() {
        AppStatics.reset();
        previous = AppCore.instance;
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        core = new AppCore(app.settings);
        core.initialize();
        DiagnosticApplicationPlugin.applicationContext = core;
        plugin = new DiagnosticApplicationPlugin();
        plugin.eventCallbackContext = new CallbackContext("events", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // a text result comes quoted
                Object message = JSON.parse(result.getMessage());
                events.add(JSON.parseObject(message instanceof String ? (String) message : result.getMessage()));
            }
        };
        bridge = new DiagnosticEventBridge(plugin, null, core);
        plugin.iApplicationContextCallback = bridge;
        core.eventBridge = bridge;
        runner = core.diagnosisRunner;
    }

    @After
    public void tearDown() {
        runner.stopCurrentPackage();
        core.stopServices();
        DiagnosticApplicationPlugin.applicationContext = null;
        AppCore.instance = previous;
        AppStatics.reset();
    }

    private DiagnosticPackageInfo demoPackage() throws Exception {
        return DiagnosisSessionTest.installDemoPackage(new String(Files.readAllBytes(Paths.get("stubs/engine/screens.txt")),
                java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The next event with this code; others are skipped. */
    private JSONObject next(String code) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // the player's ticks are delayed messages: let the clock run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            JSONObject event = events.poll(100, TimeUnit.MILLISECONDS);
            if (event != null && code.equals(event.getString("code"))) {
                return event;
            }
        }
        throw new AssertionError("no event " + code);
    }

    /** The body of the next diagnosis screen with this message code. */
    private JSONObject screen(int code) throws InterruptedException {
        JSONObject data = next("DIAGNOSTIC_DATA").getJSONObject("data");
        assertEquals(data.toJSONString(), code, data.getIntValue("code"));
        return JSON.parseObject(data.getString("body"));
    }

    private static CDSMessage.CDSItem item(long pgId, String name, String value, String unit) {
        CDSMessage.CDSItem item = new CDSMessage.CDSItem();
        item.pgId = pgId;
        item.hexid = "0x" + pgId;
        item.name = name;
        item.value = value;
        item.unit = unit;
        return item;
    }

    /** A live-data page as the engine's CDS processor publishes it. */
    private void publish(CdsProcessor2 cds, String volts) throws InterruptedException {
        CDSMessage page = new CDSMessage();
        page.title = "Live data";
        page.items = new CDSMessage.CDSItem[]{item(1, "Battery voltage", volts, "mV"), item(2, "Engine speed", "850", "rpm")};
        cds.displayMessage = page;
        cds.publish(page);
        assertEquals("Live data", screen(10).getString("title"));
    }

    @Test
    public void liveDataIsRecordedExportedAndPlayedBack() throws Exception {
        // a package runs (the state runPackage leaves) and its CDS screen is on
        runner.diagnosisState.packageInfo = demoPackage();
        runner.diagnosisState.finished.set(false);
        runner.controller.started.set(true);
        CdsProcessor2 cds = QueueHolder.queueWorker.dialog;
        cds.onStart(10);
        publish(cds, "12100");

        new PluginActionTask(plugin, 8).run();
        assertEquals("START", next("DATA_STREAM_RECORDER_STATE").getJSONObject("data").getString("state"));
        // the record action writes the .cds beside the CSV
        File cdsFile = runner.diagnosisState.hexStore.filePath;
        for (int i = 0; i < 3; i++) {
            publish(cds, "1220" + i);
        }
        new PluginActionTask(plugin, 0).run();
        JSONObject stopped = next("DATA_STREAM_RECORDER_STATE").getJSONObject("data");
        assertEquals("STOP", stopped.getString("state"));
        assertEquals(null, runner.diagnosisState.hexStore);
        // a second stop has nothing left to stop
        new PluginActionTask(plugin, 0).run();
        JSONObject again = next("DATA_STREAM_RECORDER_STATE").getJSONObject("data");
        assertEquals("STOP", again.getString("state"));
        assertEquals(null, again.getString("path"));

        // the CSV: names, units, then one row of values a frame after the first
        String path = stopped.getString("path");
        assertTrue(path, path.endsWith(".csv") && new File(path).getName().startsWith("Demo_"));
        List<String> lines = Files.readAllLines(Paths.get(path));
        assertEquals("Time,Battery voltage,Engine speed,", lines.get(0));
        assertEquals("ms,mV,rpm,", lines.get(1));
        assertTrue(lines.toString(), lines.size() >= 4);
        assertTrue(lines.get(2), lines.get(2).endsWith(",12201,850,"));

        // export copies it out and tells the UI where
        new PluginStringTask2(plugin, path, 2).run();
        assertEquals("START", next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data").getString("state"));
        JSONObject exported = next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data");
        assertEquals("FINISH", exported.getString("state"));
        assertEquals(lines, Files.readAllLines(Paths.get(exported.getString("target"))));

        // the .cds plays back frame by frame to the listener
        int frames;
        try (RandomAccessFile raf = new RandomAccessFile(cdsFile, "r")) {
            byte[] magic = new byte[14];
            raf.readFully(magic);
            assertEquals("LXH-DATASTREAM", new String(magic, "ASCII"));
            frames = raf.readInt();
        }
        assertTrue("frames " + frames, frames >= 3);
        DiagnosticApplicationPlugin.startDataStreamPlay(plugin, cdsFile.getPath());
        DataStreamPlayer player = plugin.dataStreamPlayer;
        assertTrue(player.isRunning());
        JSONObject start = next("DATA_STREAM_PLAYER_STATE").getJSONObject("data");
        assertEquals("START", start.getString("optCode"));
        assertEquals(frames, start.getJSONObject("notification").getIntValue("frameCount"));
        assertEquals("Live data", start.getJSONObject("notification").getJSONObject("frameData").getString("title"));
        DiagnosticApplicationPlugin.resumeDataStreamPlay2(plugin);
        JSONObject frame = null;
        for (int i = 2; i <= frames; i++) {
            frame = next("DATA_STREAM_PLAYER_STATE").getJSONObject("data");
            assertEquals("FRAME", frame.getString("optCode"));
            assertEquals(i, frame.getJSONObject("notification").getIntValue("currentFrameIndex"));
        }
        assertEquals("850", frame.getJSONObject("notification").getJSONObject("frameData")
                .getJSONArray("items").getJSONObject(1).getString("value"));
        for (int i = 0; i < 100 && player.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(player.isRunning());
    }

    @Test
    public void aStopDuringALargeExportEndsItsCopy() throws Exception {
        File large = new File(RuntimeEnvironment.getApplication().getFilesDir(), "large.csv");
        try (RandomAccessFile raf = new RandomAccessFile(large, "rw")) {
            raf.setLength(256L << 20);
        }
        Thread export = new Thread(new PluginStringTask2(plugin, large.getPath(), 2));
        export.start();
        assertEquals("START", next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data").getString("state"));
        new PluginActionTask(plugin, 21).run();
        export.join();
        JSONObject stopped = next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data");
        assertEquals("STOP", stopped.getString("state"));
        assertTrue(new File(stopped.getString("target")).length() < large.length());
    }

    @Test
    public void recordingAndPlayingRefuseWithoutTheirSource() throws Exception {
        // no package runs: nothing to record
        new PluginActionTask(plugin, 8).run();
        assertEquals("ERROR", next("DATA_STREAM_RECORDER_STATE").getJSONObject("data").getString("state"));
        // export of a file that is not there
        new PluginStringTask2(plugin, "/nonexistent/x.csv", 2).run();
        assertEquals("ERROR", next("DATA_STREAM_EXPORTER_STATE").getJSONObject("data").getString("state"));

        // a missing record file and one that is no data-stream record
        DiagnosticApplicationPlugin.startDataStreamPlay(plugin, "/nonexistent/x.cds");
        assertEquals(40001, next("DATA_STREAM_PLAYER_STATE").getJSONObject("data")
                .getJSONObject("notification").getIntValue("errorCode"));
        new PluginActionTask(plugin, 12).run();
        assertEquals(null, plugin.dataStreamPlayer);
        assertEquals("STOP", next("DATA_STREAM_PLAYER_STATE").getJSONObject("data").getString("optCode"));

        File bad = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.cds");
        Files.write(bad.toPath(), "NOT-A-DATASTREAM-FILE".getBytes("ASCII"));
        DiagnosticApplicationPlugin.startDataStreamPlay(plugin, bad.getPath());
        assertEquals(40002, next("DATA_STREAM_PLAYER_STATE").getJSONObject("data")
                .getJSONObject("notification").getIntValue("errorCode"));
        new PluginActionTask(plugin, 12).run();
    }
}
