package vin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.AppCore;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.DiagnosticEventBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.mireza.MireZa;
import vin.install.BroadcastInstallHandler;
import app.AppStatics;

/** The VIN database zip installed as the plugin's installEmbededVinDatabase hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class VinDatabaseInstallTest {

    static final class Events extends DiagnosticEventBridge {
        final LinkedBlockingQueue<JSONObject> sent = new LinkedBlockingQueue<>();

        Events() {
            super(null, null, null);
        }

        @Override
        public void sendToJs(String json) {
            sent.add(JSON.parseObject(json));
        }

        JSONObject next() throws InterruptedException {
            JSONObject event = sent.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event", event);
            assertEquals("VIN_DATABASE_STATE", event.getString("code"));
            return event.getJSONObject("data");
        }
    }

    private final Events events = new Events();
    private BroadcastInstallHandler installer;
    private String folder;

    @Before
    public void setUp() {
        AppStatics.reset();
        folder = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/VINDatabase";
        new File(folder).mkdirs();
        installer = new BroadcastInstallHandler("VINInstaller");
        installer.listener = events;
        installer.holder = folder;
        installer.start();
    }

    @After
    public void tearDown() {
        installer.stop();
        AppStatics.reset();
    }

    @Test
    public void zipReplacesTheOldDatabaseAndCarriesItsVersion() throws Exception {
        File old = new File(folder, "1000/version");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "1.0".getBytes());
        File zip = new File(folder, "vin_2.1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("vindb/vin.db"));
            out.write("vin table".getBytes());
        }
        assertTrue(installer.startInstall(zip.getPath(), "2.1"));
        JSONObject data = events.next();
        assertTrue(data.toJSONString(), data.getBooleanValue("state"));
        assertEquals(0, data.getIntValue("errorCode"));

        // one database folder is left, named by time, with the version written in it
        String[] left = new File(folder).list();
        assertEquals(1, left.length);
        assertFalse(zip.exists());
        MireZa store = new MireZa();
        store.holder = folder;
        VINDatabase db = store.loadVinDatabase();
        assertEquals("2.1", db.getVersion());
        assertArrayEquals("vin table".getBytes(), Files.readAllBytes(new File(db.getPath(), "vin.db").toPath()));
    }

    @Test
    public void embeddedDatabaseOfTheAssetsIsInstalled() throws Exception {
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        plugin.iApplicationContextCallback = events;
        DiagnosticApplicationPlugin.applicationContext = new AppCore(((DiagnosticApplication) RuntimeEnvironment.getApplication()).settings);
        DiagnosticApplicationPlugin.runInstallEmbededVinDatabase(plugin);
        JSONObject data = events.next();
        assertTrue(data.toJSONString(), data.getBooleanValue("state"));
        MireZa store = new MireZa();
        store.holder = folder;
        VINDatabase db = store.loadVinDatabase();
        assertEquals("1.0", db.getVersion());
        assertTrue(Files.readAllLines(new File(db.getPath(), "vehicles.csv").toPath()).get(1).startsWith("LSVAA4182E2000001,"));
    }

    @Test
    public void brokenZipIsReportedWith50001() throws Exception {
        File zip = new File(folder, "vin_3.0.zip");
        Files.write(zip.toPath(), "not a zip".getBytes());
        assertTrue(installer.startInstall(zip.getPath(), "3.0"));
        JSONObject data = events.next();
        assertFalse(data.getBooleanValue("state"));
        assertEquals(50001, data.getIntValue("errorCode"));
        assertNotNull(data.getString("errorText"));

        // a zip whose database lies at its root, outside a folder, is refused the same way
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("vin.db"));
            out.write("vin table".getBytes());
        }
        assertTrue(installer.startInstall(zip.getPath(), "3.0"));
        data = events.next();
        assertFalse(data.getBooleanValue("state"));
        assertEquals(50001, data.getIntValue("errorCode"));
    }
}
