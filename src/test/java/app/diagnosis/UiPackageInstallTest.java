package app.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ProgressBar;

import com.draronex.appcore.AppCore;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.UIPackage;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import animation.StartPage;
import app.diagnosis.storage.UiPaths;
import app.diagnosis.update.UiUpdateInfo;
import app.diagnosis.update.UiUpdater;
import app.files.FileUtils;
import startup.ProgressHandler;
import stubs.cloud.CloudStandIn;
import app.AppStatics;

/** The web UI package as the start page prepares it: embedded asset, external zip, online download that resumes. */
@RunWith(RobolectricTestRunner.class)
public class UiPackageInstallTest {

    /** The activity whose main page load ends the start; the page load itself belongs to the shell. */
    public static class Host extends MainActivity {
        int loads;

        @Override
        public void loadMainPage() {
            loads++;
        }
    }

    /** Records what the start page's progress bar is given. */
    static final class Bar extends ProgressBar {
        final List<Integer> values = new ArrayList<>();

        Bar(Context context) {
            super(context);
        }

        @Override
        public synchronized void setProgress(int progress) {
            if (values != null) { // the constructor sets 0 first
                values.add(progress);
            }
            super.setProgress(progress);
        }
    }

    private DiagnosticApplication app;
    private StartPage page;
    private Host host;
    private Bar bar;
    private File uiDir;
    private AppCore savedCore;

    @Before
    public void setUp() {
        AppStatics.reset();
        app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        savedCore = DiagnosticApplicationPlugin.applicationContext;
        DiagnosticApplicationPlugin.applicationContext = new AppCore(app.settings);
        app.settingsStore.networkAvailable = false;
        host = Robolectric.buildActivity(Host.class).get();
        bar = new Bar(app);
        page = new StartPage();
        page.application = app;
        page.mainActivity = host;
        page.progressBar = bar;
        uiDir = new File(UiPaths.uiDir(app));
        FileUtils.deleteDirectory(uiDir.getPath());
    }

    @After
    public void tearDown() {
        DiagnosticApplicationPlugin.applicationContext = savedCore;
        app.settingsStore.networkAvailable = false;
        AppStatics.reset();
    }

    private static byte[] zip(String folder, String version, byte[] index) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(folder + "/manifest.json"));
            out.write(("{\"versionName\": \"" + version + "\", \"path\": \"index.html\"}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(folder + "/index.html"));
            out.write(index);
        }
        return bytes.toByteArray();
    }

    /** The folder MainActivity loads index.html from, and the UI package saved in the profile. */
    private String installedVersion() {
        String latest = UiPaths.latestChildDir(uiDir.getPath());
        assertNotNull("no UI folder under " + uiDir, latest);
        assertTrue(new File(latest, "index.html").isFile());
        UIPackage saved = ApplicationProfileStore.getApplicationProfile(app, false).getUiPackage();
        assertEquals(latest, saved.getPath());
        return saved.getVersionName();
    }

    @Test
    public void embeddedUiIsUnpackedWhereTheStartPageLoadsIt() {
        StartPage.checkUi(page, true);
        assertEquals("1.0.0", installedVersion());
        assertEquals(1, host.loads);
        assertEquals(100, (int) bar.values.get(bar.values.size() - 1));
        // the asset's copy is removed once unpacked, as is the temp folder
        assertFalse(new File(uiDir, "embededui_V1.0.0_C10.zip").exists());
        assertFalse(new File(uiDir, "checkUI.unzip").exists());
    }

    @Test
    public void prepareLocalUiPackageWithNoUiLeftInstallsTheEmbeddedUi() throws Exception {
        java.util.concurrent.LinkedBlockingQueue<String> answers = new java.util.concurrent.LinkedBlockingQueue<>();
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        DiagnosticApplicationPlugin.runPrepareLocalUiPackage(plugin, new org.apache.cordova.CallbackContext("ui", null) {
            @Override
            public void sendPluginResult(org.apache.cordova.PluginResult result) {
                answers.add(result.getStrMessage());
            }
        }, new org.json.JSONArray());
        assertEquals("1.0.0", installedVersion());
        assertEquals(UiPaths.latestChildDir(uiDir.getPath()), answers.poll());
        assertFalse(new File(uiDir, "embededui_V1.0.0_C10.zip").exists());
    }

    @Test
    public void externalZipWinsAndIsConsumed() throws Exception {
        File external = new File(UiPaths.externalUiDir(app), "embededui_V0.5.0_C10.zip");
        external.getParentFile().mkdirs();
        Files.write(external.toPath(), zip("7", "0.5.0", "<html>external</html>".getBytes()));
        StartPage.checkUi(page, false);
        // the external package overrides the newer embedded one
        assertEquals("0.5.0", installedVersion());
        assertEquals(1, host.loads);
        assertFalse(external.exists());
    }

    @Test
    public void onlineUiDownloadResumesThePartialFile() throws Exception {
        byte[] index = new byte[30000];
        for (int i = 0; i < index.length; i++) {
            index[i] = (byte) (i * 7919 >> 3);
        }
        byte[] online = zip("20", "2.0.0", index);
        CloudStandIn cloud = new CloudStandIn().start();
        try {
            String model = DeviceCompat.getModel(app); // what a device of mode 3 (Wild) sends
            cloud.putFile("ui/" + model + "/2.0.0/embededui_V2.0.0_C10.zip", online);
            app.settingsStore.productInfo.getModelProfile().setCloudCheckUIUri(cloud.restUri());
            // first start: the embedded UI (the start page clears stale temp files only then)
            StartPage.checkUi(page, true);
            assertEquals("1.0.0", installedVersion());
            bar.values.clear();

            // a download broken off at 90%
            Files.write(new File(uiDir, "embededui_V2.0.0_C10.zip.temp").toPath(), Arrays.copyOf(online, online.length * 9 / 10));
            app.settingsStore.networkAvailable = true;
            StartPage.checkUi(page, false);
            assertEquals(cloud.received("dev/ui").toString(), "2.0.0", installedVersion());
            assertTrue(Arrays.equals(index, Files.readAllBytes(new File(UiPaths.latestChildDir(uiDir.getPath()), "index.html").toPath())));
            // the download half of the progress starts at the bytes already there
            assertTrue(bar.values.toString(), bar.values.get(0) >= 44);
            assertEquals(100, (int) bar.values.get(bar.values.size() - 1));
            assertEquals(2, host.loads);
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void onlineUiWithAHigherVersionNumberReplacesTheInstalledOne() throws Exception {
        CloudStandIn cloud = new CloudStandIn().start();
        try {
            // 9.0.0 installed from an external zip, then 10.0.0 online: 10 is higher than 9
            File external = new File(UiPaths.externalUiDir(app), "embededui_V9.0.0_C10.zip");
            external.getParentFile().mkdirs();
            Files.write(external.toPath(), zip("9", "9.0.0", "<html>9</html>".getBytes()));
            StartPage.checkUi(page, false);
            assertEquals("9.0.0", installedVersion());

            cloud.putFile("ui/" + DeviceCompat.getModel(app) + "/10.0.0/embededui_V10.0.0_C10.zip",
                    zip("10", "10.0.0", "<html>10</html>".getBytes()));
            app.settingsStore.productInfo.getModelProfile().setCloudCheckUIUri(cloud.restUri());
            app.settingsStore.networkAvailable = true;
            StartPage.checkUi(page, false);
            assertEquals("10.0.0", installedVersion());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void brokenOrEscapingZipIsSetAsideAndTheUiFolderCleared() throws Exception {
        UiUpdater updater = new UiUpdater();
        updater.settings = app.settingsStore;
        updater.uiDir = uiDir;
        updater.tempDir = new File(uiDir, "checkUI.unzip");
        byte[] good = zip("9", "9.0.0", new byte[4000]);
        ByteArrayOutputStream escaping = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(escaping)) {
            out.putNextEntry(new ZipEntry("../evil.html"));
            out.write(1);
        }
        for (byte[] bytes : new byte[][]{Arrays.copyOf(good, good.length / 2), escaping.toByteArray()}) {
            new File(uiDir, "3").mkdirs();
            File zip = new File(app.getCacheDir(), "ui/embededui_V9.0.0_C10.zip");
            zip.getParentFile().mkdirs();
            Files.write(zip.toPath(), bytes);
            UiUpdateInfo info = new UiUpdateInfo(2);
            info.name = zip.getName();
            info.path = zip.getPath();
            updater.update(info, new ProgressHandler());
            // the zip is renamed aside (.err<time>) and the UI folder removed, so the next start restores the embedded UI
            assertFalse(zip.exists());
            assertEquals(1, zip.getParentFile().list().length);
            assertTrue(zip.getParentFile().list()[0].startsWith(zip.getName() + ".err"));
            assertFalse(uiDir.exists());
            assertFalse(new File(uiDir.getParentFile(), "evil.html").exists());
            FileUtils.deleteDirectory(zip.getParent());
        }
    }
}
