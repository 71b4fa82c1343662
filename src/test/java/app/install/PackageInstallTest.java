package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.util.Base64;

import app.diagnosis.storage.DiagnosisPaths;
import app.remote.RemotePackageInfo;
import app.AppStatics;

/** A package zip handed to the installer as the dpack service hands it on (request info of the package updater). */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallTest {

    static final class Results implements PackageInstallListener {
        final LinkedBlockingQueue<DiagnosticPackageInstallerEventArguments> done = new LinkedBlockingQueue<>();

        @Override
        public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
            done.add(args);
        }

        @Override
        public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
            done.add(args);
        }
    }

    private Context ctx;
    private PackageInstaller installer;
    private final Results results = new Results();
    private String root;

    @Before
    public void setUp() {
        AppStatics.reset();
        ctx = RuntimeEnvironment.getApplication();
        // the serial a device of mode 3 keeps: the licence is made for it
        ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("SerialNo", "SN0001").commit();
        // the product number comes with the device profile
        SettingsStore.getInstance(ctx).getModelProfile().setProdMacro(1);
        installer = new PackageInstaller(ctx, "en-US");
        installer.listeners.add(results);
        root = DiagnosisPaths.draronexDir(ctx);
    }

    @After
    public void tearDown() {
        installer.stop();
        AppStatics.reset();
    }

    private File zip(String name, String... entries) throws Exception {
        File file = new File(ctx.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(("data of " + entry).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** What DiagnosticPackageServiceImpl.install makes of the updater's request info. */
    private static String userData(String code, String version) {
        RemotePackageInfo info = new RemotePackageInfo();
        info.CodeNo = code;
        info.Version = version;
        info.LanguageCode = "EN";
        String encoded = Base64.encodeToString(JSON.toJSONString(info).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        return InstallerUserState.build("install", 7, "1", encoded).toString();
    }

    private DiagnosticPackageInstallerEventArguments install(File zip, String code, String version) throws Exception {
        assertTrue(installer.requestInstall(zip.getPath(), root, userData(code, version), false));
        DiagnosticPackageInstallerEventArguments done = results.done.poll(10, TimeUnit.SECONDS);
        assertNotNull("install did not end", done);
        assertEquals("Install", done.getAction());
        return done;
    }

    private DiagnosticPackageInfo cached(String code) {
        AbstractPackageCache cache = (AbstractPackageCache) installer.packageCache;
        return cache.findPackage(cache.selectedCulture, code);
    }

    @Test
    public void diagnosticPackageIsUnpackedAndStopsAtTheLicenceRefusal() throws Exception {
        File zip = zip("DEMO_V1.10.zip", "Vehicles/DEMO/CarIcon.ico", "Vehicles/DEMO/en.cfg", "Vehicles/DEMO/V1.10/en_data.mdb");
        DiagnosticPackageInstallerEventArguments done = install(zip, "DEMO", "1.10");
        File version = new File(root, "Vehicles/DEMO/V1.10");
        // unpacked into the version folder, data file names upper-cased
        assertTrue(new File(version, "EN_DATA.MDB").isFile());
        assertFalse(new File(root, "DEMO_UNZIP.temp").exists());
        // the native licence tool refuses: no licence, nothing registered, the failure reported
        assertFalse(new File(version, "license.dat").exists());
        assertEquals(2, (int) done.getErrorCode());
        assertEquals("generate license file failed.", done.getErrorText());
        assertNull(done.getPackageInfo());
        assertNull(cached("DEMO"));
    }

    @Test
    public void resourcePackageNeedsNoLicenceAndIsRegistered() throws Exception {
        DiagnosticPackageInstallerEventArguments done = install(zip("FONTS.zip", "Vehicles/FONTS/a.ttf"), "FONTS", "1.0");
        assertEquals(0, (int) done.getErrorCode());
        DiagnosticPackageInfo pkg = cached("FONTS");
        assertNotNull(pkg);
        assertTrue(pkg.isResourcePackage());
        assertEquals("1.0", pkg.getVersionName());
        assertTrue(new File(root, "Vehicles/FONTS/a.ttf").isFile());
    }

    @Test
    public void onlyZipAndDppArchivesAreQueued() {
        assertFalse(installer.requestInstall("/x/DEMO.rar", root, "", false));
        assertFalse(installer.requestInstall("", root, "", false));
        assertTrue(installer.requestInstall("/x/DEMO.dpp", root, "", false));
    }
}
