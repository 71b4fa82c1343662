package com.draronex.appcore.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.CloudCore;
import com.draronex.appcore.RemotePackageState;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.DiagnosticApplicationPlugin;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.diagnosis.storage.DiagnosisPaths;
import app.install.CacheFactory;
import app.install.PackageInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import stubs.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {

    /** A diagnosis package as the installer reads it: the icon beside its version folder with a .mdb. */
    static byte[] packageZip() throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (String name : new String[]{"DEMO/CarIcon.ico", "DEMO/V1.10/DEMO.mdb"}) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    CloudStandIn cloud;
    AppCore core;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud = new CloudStandIn().start();
        cloud.putFile("packages/DEMO/EN/V1.10/DEMO_V1.10.zip", packageZip());
        core = CloudCore.create(context, cloud);
        // 100 MB free where the packages go
        File target = new File(DiagnosisPaths.draronexDir(context));
        target.mkdirs();
        ShadowStatFs.registerStats(target, 25600, 25600, 25600);
        // the in-app package service, bound by its action as on a device; it makes the app-wide installer
        PackageInstaller.instance = null;
        android.content.Intent bind = new android.content.Intent("draronex.service.action.DIAGNOSTIC_PACKAGE")
                .setPackage(context.getPackageName());
        com.draronex.diagnostic.dpack.DiagnosticPackageService service =
                org.robolectric.Robolectric.setupService(com.draronex.diagnostic.dpack.DiagnosticPackageService.class);
        org.robolectric.Shadows.shadowOf((android.app.Application) context).setComponentNameAndServiceForBindServiceForIntent(
                bind, new android.content.ComponentName(context, service.getClass()), service.onBind(bind));
        core.initialize();
    }

    @After
    public void tearDown() {
        core.updater.reset(false);
        CloudCore.release(core);
        cloud.stop();
        // the service's process ends with it on a device: the installer and its listener go too
        if (PackageInstaller.instance != null) {
            PackageInstaller.instance.stop();
            PackageInstaller.instance = null;
        }
    }

    @Test
    public void updateListReachesTheUpdaterAndTheDownloadedPackageStopsAtTheLicenceCheck() throws Exception {
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        core.downloadServiceClient = new download.service.DownloadScheduler(events);
        // the network comes up: the session logs in, the update list follows the login
        core.settings.onNetworkAvailable();
        String list = events.await("UPGRADE_LIST_PREPARED");
        assertNotNull(list);
        assertTrue(list, list.contains("DEMO_V1.10.zip"));
        assertEquals(1, cloud.received("GetUpdateListExV2").size());
        assertEquals(1, core.updater.remoteStates.size());

        // the UI's "download and install all"
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin.runDownloadAndInstallPackage(new JSONArray());
        String changed = events.await("UPGRADE_STATES_CHANGE");
        assertNotNull(changed);
        assertTrue(changed, changed.contains("\\\"progress\\\":100.0"));
        // the package is unpacked by the installer, which then stops at the licence: none is made
        File version = new File(DiagnosisPaths.draronexDir(core.context), "DEMO/V1.10");
        long end = System.currentTimeMillis() + 5000;
        while (!new File(version, "DEMO.MDB").exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(new File(version, "DEMO.MDB").exists());
        // the refusal comes back from the package service to the UI and ends the package's state
        String result = awaitMovingTheClock(events, "PACKAGE_INSTALL_RESULT");
        assertNotNull(result);
        assertTrue(result, result.contains("\"state\":false"));
        assertFalse(new File(version, "license.dat").exists());
        RemotePackageState state = (RemotePackageState) core.updater.remoteStates.get("DEMO");
        // the UI hears of the result before the updater's state is ended, on the same thread
        end = System.currentTimeMillis() + 5000;
        while (state.getErrorCode() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, state.getErrorCode());
        assertEquals("generate license file failed.", state.getErrorText());
    }

    @Test
    public void checkDiagnosticPackageSendsTheListAfterAProfileReloadAndALanguageChange() throws Exception {
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        core.settings.onNetworkAvailable();
        assertNotNull(events.await("UPGRADE_LIST_PREPARED"));
        // the culture of the list is stored with the profile: a reload keeps it
        String culture = core.settings.state.productInfo.getUserProfile().getCulture();
        assertEquals(culture, com.draronex.settings.ApplicationProfileStore.getApplicationProfile(core.context, true)
                .getUserProfile().getPreCulture());
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin();
        plugin.eventCallbackContext = new org.apache.cordova.CallbackContext("events", null) {
            @Override
            public void sendPluginResult(org.apache.cordova.PluginResult result) {
                events.sent.add(result.getStrMessage());
            }
        };
        // a language that the cloud serves (its code is known)
        com.draronex.diagnostic.framework.SharedPrefsCache.getInstance("CCCulture").putString("de-DE", "DE");
        DiagnosticApplicationPlugin.runSetLanguage(plugin, "de-DE");
        DiagnosticApplicationPlugin.runDeferredAction(plugin);   // checkDiagnosticPackage
        assertNotNull(events.await("UPGRADE_LIST_PREPARED"));
    }

    @Test
    public void installLocalPackagesTakesCodeAndVersionFromTheZipNameUpToTheLicenceRefusal() throws Exception {
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        DiagnosticApplicationPlugin.applicationContext = core;
        File local = new File(DiagnosisPaths.diagnosisDir(core.context), "LocalPackages");
        assertTrue(local.mkdirs());
        java.nio.file.Files.write(new File(local, "DEMO_V1.10.zip").toPath(), packageZip());
        // the package service connects
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        DiagnosticApplicationPlugin.runQueuedAction(new DiagnosticApplicationPlugin());   // installLocalPackages
        String result = awaitMovingTheClock(events, "PACKAGE_INSTALL_RESULT");
        assertNotNull(result);
        assertTrue(result, result.contains("generate license file failed."));
        assertTrue(new File(DiagnosisPaths.draronexDir(core.context), "DEMO/V1.10/DEMO.MDB").exists());
    }

    @Test
    public void thePackageTreeAskedForAtConnectReachesTheCacheAndTheUi() throws Exception {
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        core.packageLoader.addListener(events);
        // the package service connects: the local package cache asks for the tree in the user's culture
        assertNotNull(awaitMovingTheClock(events, "LOCAL_PACKAGE_LIST"));
        assertNotNull(core.packageLoader.menuRoot);
        assertEquals(core.settings.state.productInfo.getUserProfile().getCulture(), core.packageLoader.loadedCulture);
    }

    /** The next event of this code; the package service's notification scheduler polls with delayed messages. */
    static String awaitMovingTheClock(CloudCore.UiEvents events, String code) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            String json = events.sent.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (json != null && json.contains("\"" + code + "\"")) {
                return json;
            }
        }
        return null;
    }

    /** An update list of the DEMO package V1.10 as DiagnosticUpdater hands it to the core. */
    OperatingResult updateList(String... incVersions) {
        UpdateSoftWithSecurity soft = new UpdateSoftWithSecurity();
        soft.CodeNo = "DEMO";
        soft.Version = "V1.10";
        soft.LanguageCode = "EN";
        soft.FileName = "DEMO_V1.10.zip";
        soft.FilePath = cloud.filesUri() + "/packages/DEMO/EN/V1.10/";
        soft.IncVersions = incVersions;
        OperatingResult result = new OperatingResult();
        result.Result = new ArrayList<>(Collections.singletonList(soft));
        return result;
    }

    @Test
    public void anInstalledVersionListedInIncVersionsGetsThePatch() throws Exception {
        cloud.putFile("patches/DEMO/EN/1.00_V1.10/DEMO_1.00_V1.10.zip", packageZip());
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        core.downloadServiceClient = new download.service.DownloadScheduler(events);
        // V1.00 of the package is installed
        String culture = core.settings.state.productInfo.getUserProfile().getCulture();
        AbstractPackageCache cache = (AbstractPackageCache) CacheFactory.getCache(core.context, culture);
        DiagnosticPackageInfo installed = new DiagnosticPackageInfo();
        installed.setApplicationId("DEMO");
        installed.setVersionName("V1.00");
        installed.setResourcePackage(true);
        installed.setInstallPath(new File(DiagnosisPaths.draronexDir(core.context), "DEMO").getPath());
        cache.packageMap.put("DEMO", installed);
        try {
            core.onResult(updateList("1.00"));
            assertNotNull(events.await("UPGRADE_LIST_PREPARED"));
            core.updater.downloadAllPending();
            String patched = null;
            long end = System.currentTimeMillis() + 10000;
            while (patched == null && System.currentTimeMillis() < end) {
                String changed = events.await("UPGRADE_STATES_CHANGE");
                if (changed != null && changed.contains("partialUpdate\\\":true")) {
                    patched = changed;
                }
            }
            assertNotNull(patched);
            assertTrue(patched, patched.contains("DEMO_1.00_V1.10.zip"));
            assertTrue(cloud.received("GetPartialPackage").get(0).contains("\"originVersion\":\"1.00\""));
        } finally {
            cache.packageMap.remove("DEMO");
        }
    }

    @Test
    public void aPackageWhoseDependencyIsNotInstalledAlsoDownloadsTheDependency() throws Exception {
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        core.downloadServiceClient = new download.service.DownloadScheduler(events);
        cloud.putFile("packages/BASE/EN/V1.00/BASE_V1.00.zip", packageZip());
        // V1.00 of DEMO is in the package tree and depends on BASE, which is not installed
        DiagnosticPackageInfo demo = new DiagnosticPackageInfo();
        demo.setApplicationId("DEMO");
        demo.setVersionName("V1.00");
        demo.setDependencies(new String[]{"BASE"});
        com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode tree =
                new com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode();
        tree.setPackageInfo(demo);
        core.packageLoader.menuRoot = tree;
        OperatingResult list = updateList();
        UpdateSoftWithSecurity base = new UpdateSoftWithSecurity();
        base.CodeNo = "BASE";
        base.Version = "V1.00";
        base.LanguageCode = "EN";
        base.FileName = "BASE_V1.00.zip";
        base.FilePath = cloud.filesUri() + "/packages/BASE/EN/V1.00/";
        ((java.util.List) list.Result).add(base);
        core.onResult(list);
        assertNotNull(events.await("UPGRADE_LIST_PREPARED"));
        // the UI's download of DEMO
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin.runDownloadAndInstallPackage(new JSONArray().put("DEMO"));
        RemotePackageState dependency = (RemotePackageState) core.updater.remoteStates.get("BASE");
        long end = System.currentTimeMillis() + 10000;
        while (dependency.getProgress() < 100.0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(100.0, dependency.getProgress(), 0.0);
    }

    @Test
    public void lessThan50MbFreeStopsTheDownloadWithError10154() throws Exception {
        CloudCore.UiEvents events = new CloudCore.UiEvents(core);
        core.eventBridge = events;
        core.downloadServiceClient = new download.service.DownloadScheduler(events);
        ShadowStatFs.registerStats(new File(DiagnosisPaths.draronexDir(core.context)), 25600, 12000, 12000);
        core.onResult(updateList());
        assertNotNull(events.await("UPGRADE_LIST_PREPARED"));
        DiagnosticApplicationPlugin.applicationContext = core;
        DiagnosticApplicationPlugin.runDownloadAndInstallPackage(new JSONArray());
        String changed = events.await("UPGRADE_STATES_CHANGE");
        assertNotNull(changed);
        assertTrue(changed, changed.contains("10154"));
        Thread.sleep(300);
        assertFalse(new File(DiagnosisPaths.draronexDir(core.context), "DEMO_V1.10.zip").exists());
    }
}
