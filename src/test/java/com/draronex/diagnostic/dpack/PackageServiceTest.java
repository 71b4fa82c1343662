package com.draronex.diagnostic.dpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.ServiceBinding;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.PackageCallbacks;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.diagnosis.storage.DiagnosisPaths;
import app.install.PackageInstaller;
import app.remote.RemotePackageInfo;
import app.AppStatics;

/** The diagnostic package service, reached through the DiagnosticPackageManager that AppCore creates. */
@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest implements PackageCallbacks {

    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Context ctx;
    private DiagnosticPackageManager manager;

    @Before
    public void setUp() {
        AppStatics.reset();
        ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("SerialNo", "SN0001").commit();
        // the service reloads the stored profile: the product number is stored with it
        ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(ctx, true);
        profile.getModelProfile().setProdMacro(1);
        ApplicationProfileStore.saveApplicationProfile(profile);
        // the service makes the app-wide installer for this app's folders
        PackageInstaller.instance = null;
        ServiceBinding.register(DiagnosticPackageService.class, "draronex.service.action.DIAGNOSTIC_PACKAGE");
        manager = new DiagnosticPackageManager(ctx, this);
        ServiceBinding.idle();
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.dispose();
        }
        if (PackageInstaller.instance != null) {
            PackageInstaller.instance.stop();
            PackageInstaller.instance = null;
        }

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

    private static String request(String code, String version) {
        RemotePackageInfo info = new RemotePackageInfo();
        info.CodeNo = code;
        info.Version = version;
        info.LanguageCode = "EN";
        return JSON.toJSONString(info);
    }

    private Object[] next(String kind) throws InterruptedException {
        while (true) {
            Object[] event = ServiceBinding.poll(events);
            assertNotNull("no " + kind, event);
            if (kind.equals(event[0])) {
                return event;
            }
        }
    }

    @Test
    public void installAndLookupsReachTheServiceAndAnswerTheManager() throws Exception {
        assertEquals("connected", next("connected")[0]);
        String root = DiagnosisPaths.draronexDir(ctx);

        // a resource package (no licence) installed through the service, then found by the package lookup and in the tree
        assertTrue(manager.install(zip("FONTS.zip", "Vehicles/FONTS/a.ttf").getPath(), root, false, request("FONTS", "1.0")));
        DiagnosticPackageInstallerEventArguments done = null;
        while (done == null || !"COMPLETED".equals(done.getActionStatus())) {
            Object[] event = ServiceBinding.poll(events);
            assertNotNull("install did not complete", event);
            if (event[0].equals("installResult")) {
                assertEquals("resource install failed: " + event[3], true, event[1]);
                break;
            }
            if (event[0].equals("other")) {
                done = (DiagnosticPackageInstallerEventArguments) event[1];
                assertEquals(0, (int) done.getErrorCode());
            }
        }
        assertTrue(manager.getPackageInfo("FONTS"));
        DiagnosticPackageInfo info = (DiagnosticPackageInfo) next("packageInfo")[1];
        assertNotNull(info);
        assertEquals("FONTS", info.getApplicationId());

        assertTrue(manager.getPackageTree());
        DiagnosticPackageMenuNode tree = (DiagnosticPackageMenuNode) next("tree")[1];
        assertNotNull(tree);
        assertEquals("FONTS", DiagnosticPackageManager.getPackageFromNode(tree, "FONTS").getApplicationId());
    }

    @Test
    public void theManagerReachesTheServiceAlsoWhenItsBindConnectsAtOnce() throws Exception {
        manager.dispose();
        // the connection is made within bindService, as when the main thread answers before the constructor ends
        org.robolectric.Shadows.shadowOf((android.app.Application) ctx).setBindServiceCallsOnServiceConnectedDirectly(true);
        manager = new DiagnosticPackageManager(ctx, this);
        assertTrue(manager.getPackageTree());
        next("tree");
    }

    @Override
    public void onConnected() {
        events.add(new Object[]{"connected"});
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification) {
        events.add(new Object[]{"packageInfo", packageInfo});
    }

    @Override
    public void onPackageTree(DiagnosticPackageMenuNode node, DiagnosticPackageServiceNotification notification) {
        events.add(new Object[]{"tree", node});
    }

    @Override
    public void onInstallPreparing(DiagnosticPackageInstallerEventArguments eventArguments) {
    }

    @Override
    public void onInstallProgress(DiagnosticPackageInstallerEventArguments eventArguments) {
    }

    @Override
    public void onInstallResult(String applicationId, String uri, boolean isUpdate, boolean success, int errorCode, String errorText) {
        events.add(new Object[]{"installResult", success, errorCode, errorText});
    }

    @Override
    public void onOtherCompleted(DiagnosticPackageInstallerEventArguments eventArguments) {
        events.add(new Object[]{"other", eventArguments});
    }

    @Override
    public void onUninstallResult(String applicationId, int errorCode, String errorText, boolean success) {
    }

    @Test
    public void destroyingTheServiceEndsItsWorkerThreads() {
        DiagnosticPackageService service = org.robolectric.Robolectric.setupService(DiagnosticPackageService.class);
        io.netty.util.concurrent.EventExecutorGroup threads = service.serviceImpl.executors;
        service.onDestroy();
        assertTrue(threads.isShuttingDown());
    }
}
