package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.draronex.appcore.AppCore;
import com.draronex.appcore.backup.diagnosis.event.DiagEventDatabase;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.FileCache2;
import com.draronex.diagnostic.framework.MetaDataReader;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;
import com.draronex.settings.StateTracker;
import com.peldatix.DiagnosticApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.diagnosis.storage.AppLogPaths;
import app.diagnosis.storage.DiagnosisPaths;
import app.lanlaria.LanlaRia;
import app.lanlaria.VinRecord;
import stubs.cloud.CloudStandIn;
import app.AppStatics;

/**
 * Backups and event upload: the backup writer of AppCore runs on each login of the session; it exports the
 * engine's diagnosis events into a backup_data row and uploads the rows to the cloud stand-in, keeping the
 * failed ones for the next run.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupUploadTest {

    private CloudStandIn cloud;
    private Context context;
    private StateTracker settings;
    private AppCore core;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        cloud = new CloudStandIn().start();
        MetaDataReader.metaDataCache.put("CLDRK", cloud.publicKeyBase64());
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        context = app;
        ApplicationProfileStore.getApplicationProfile(context, true);
        settings = app.settings;
        settings.state.productInfo = SettingsStore.getInstance(context);
        pointAtCloud();
        // the device's identity, as a vendor device's system provisions it (not an activation)
        Settings.System.putInt(context.getContentResolver(), "draronex_otaport", 1);
        Settings.System.putString(context.getContentResolver(), "draronex_deviceid", "DEV-1");
        Settings.System.putString(context.getContentResolver(), "draronex_serialno", "SN-1");
        DeviceCompat.deviceType = 4;
        assertFalse(DeviceCompat.isActivated(context));
        cloud.addAccount(DeviceCompat.getDeviceId(context), "tester", "pw", "SN-1");
        settings.state.networkAvailable = true;
        DiagEventDatabase.INSTANCE = null;
        LanlaRia.lastVin = null;
    }

    @After
    public void tearDown() throws Exception {
        if (core != null) {
            core.stopServices();
        }
        AppCore.instance = null;
        if (DiagEventDatabase.INSTANCE != null && DiagEventDatabase.INSTANCE.DB != null) {
            DiagEventDatabase.INSTANCE.DB.close();
        }
        DiagEventDatabase.INSTANCE = null;
        MetaDataReader.metaDataCache.remove("CLDRK");
        cloud.stop();
        // the identity goes with this test: threads still running read a plain device again
        Settings.System.putString(context.getContentResolver(), "draronex_otaport", null);
        AppStatics.reset();
    }

    private void pointAtCloud() {
        ModelProfile profile = settings.state.productInfo.getModelProfile();
        profile.setCloudPadServiceUri(cloud.padServiceUri());
        profile.setCloudUpgradeServiceUri(cloud.upgradeServiceUri());
        profile.setCloudLogServiceUri(cloud.restUri());
        profile.setCloudResRequestUri(cloud.restUri());
        profile.setCloudCheckUIUri(cloud.restUri());
        profile.setCloudOSSUploadBaseUri(cloud.ossUri());
    }

    /** The app core with its session and backup writer, as AppCore.initialize makes them; logs in. */
    private void startCore() throws Exception {
        core = new AppCore(settings);
        core.initialize();
        long end = System.currentTimeMillis() + 8000;
        // requesting is cleared once the login result has reached every listener
        while ((!core.packageUpdater.hasValidSession() || core.packageUpdater.requesting.get())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("login " + (core.packageUpdater.result == null ? null : core.packageUpdater.result.ErrorCode + " " + core.packageUpdater.result.Message) + " " + cloud.allReceived().size(), core.packageUpdater.hasValidSession());
    }

    /** Waits until the writer's thread has handled what was queued before. */
    private void awaitWriter() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        core.backupWriter.handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The engine's events database with one unsent event. */
    private String writeEvent() {
        File dir = new File(DiagnosisPaths.draronexDir(context), ".Events");
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "DiagnosisEvents.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS EventsBasic(Guid TEXT, LogGuid TEXT, PkgID TEXT, PkgVersion TEXT,"
                + " AppVersion TEXT, AppVersionCode TEXT, UIVersion TEXT, VciType TEXT, VciVersion TEXT, PlatVersion TEXT,"
                + " DeviceName TEXT, DeviceSN TEXT, OSVersion TEXT, Timestamp INTEGER, Sent INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Events(Guid TEXT, Type TEXT, Description TEXT, Timestamp INTEGER, Items TEXT)");
        ContentValues basic = new ContentValues();
        basic.put("Guid", "E1");
        basic.put("PkgID", "DEMO");
        basic.put("Timestamp", 1);
        basic.put("Sent", 0);
        db.insert("EventsBasic", null, basic);
        ContentValues item = new ContentValues();
        item.put("Guid", "E1");
        item.put("Type", "DTC");
        item.put("Timestamp", 2);
        item.put("Items", "{\"code\":\"P0300\"}");
        db.insert("Events", null, item);
        db.close();
        return new File(dir, "DiagnosisEvents.db").getPath();
    }

    private int count(String sql) {
        Cursor cursor = core.backupWriter.openHelper.getReadableDatabase().rawQuery(sql, null);
        cursor.moveToNext();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void loginExportsDiagnosisEventsAndUploadsThemToTheCloud() throws Exception {
        String eventDb = writeEvent();
        startCore();
        // the login result starts the writer's run (version info, events, common data)
        awaitWriter();

        assertEquals(1, cloud.received("diagevent/report").size());
        String zip = null;
        for (String key : cloud.uploadedKeys()) {
            if (key.startsWith("DiagEvents/") && key.endsWith(".zip")) {
                zip = key;
            }
        }
        assertNotNull(cloud.uploadedKeys().toString(), zip);
        assertTrue(cloud.received("diagevent/report").get(0).contains(zip));
        assertEquals(0, count("SELECT COUNT(*) FROM backup_data"));
        SQLiteDatabase events = SQLiteDatabase.openDatabase(eventDb, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = events.rawQuery("SELECT COUNT(*) FROM Events", null);
        cursor.moveToNext();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
        events.close();
        // the writer stays up for the next login or report
        assertTrue(core.backupWriter.isRunning());
        assertFalse(core.backupWriter.busy.get());
    }

    @Test
    public void failedUploadIsKeptAndRetriedOnTheNextRun() throws Exception {
        startCore();
        awaitWriter();
        // an unknown VIN goes up at once while the cloud answers
        VinRecord first = new VinRecord();
        first.VINCode = "WVWZZZ1JZXW000001";
        first.DBVersion = "1.0";
        assertEquals(0, LanlaRia.backupUnknownVin(first, true));
        assertEquals(1, cloud.received("draronex.net.autovin/autovin_log/add").size());
        assertEquals(0, count("SELECT COUNT(*) FROM backup_data"));

        VinRecord vin = new VinRecord();
        vin.VINCode = "LSVAA4182E2100001";
        vin.DBVersion = "1.0";
        vin.RecordTime = 7;
        // the cloud is away: the unknown VIN is kept in backup_data
        cloud.stop();
        assertEquals(0, LanlaRia.backupUnknownVin(vin, true));
        // the same VIN again is a repeat
        assertEquals(-1, LanlaRia.backupUnknownVin(vin, true));
        assertEquals(1, count("SELECT COUNT(*) FROM backup_data WHERE BusinessType = 'UNK_VIN' AND BackupState = 0"));

        core.backupWriter.handler.sendEmptyMessage(4097);
        awaitWriter();
        assertEquals(1, count("SELECT TryTimes FROM backup_data WHERE BusinessType = 'UNK_VIN'"));

        // the cloud is back: the next run uploads the kept row and removes it
        cloud.start();
        pointAtCloud();
        core.backupWriter.handler.sendEmptyMessage(4097);
        awaitWriter();
        assertEquals(0, count("SELECT COUNT(*) FROM backup_data"));
        assertEquals(2, cloud.received("draronex.net.autovin/autovin_log/add").size());
        assertTrue(cloud.received("draronex.net.autovin/autovin_log/add").get(1).contains("vin=LSVAA4182E2100001&ver=1.0"));
    }

    @Test
    public void logCollectorZipsTheAppLogsButUploadsThemOnlyForAnActivatedDevice() throws Exception {
        startCore();
        AppLogsCollector collector = Robolectric.buildService(AppLogsCollector.class).get();
        File dir = new File(AppLogPaths.appLogsDir(collector));
        dir.mkdirs();
        String name = (System.currentTimeMillis() - 1000) + ".log";
        Files.write(new File(dir, name).toPath(), "line 1\n".getBytes(StandardCharsets.UTF_8));
        // the earlier run ended in a crash: its mark moves to the zip, and the store counts only that one
        FileCache2 crashes = FileCache2.getInstance(collector, "APP_ERROR_LOG");
        crashes.writeFlag(name);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // the service zips the earlier logs, then would upload the zips beside collecting this run's log
            Robolectric.buildService(AppLogsCollector.class).create();
            long end = System.currentTimeMillis() + 8000;
            while (!logged("upload app logs end...") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            String zip = name.replace(".log", ".zip");
            assertTrue(new File(dir, zip).exists());
            assertFalse(new File(dir, name).exists());
            assertNull(crashes.readObject(name));
            assertNotNull(crashes.readObject(zip));
            assertEquals(1, crashes.cache.fileCount.get());
            // the device is not activated: the upload is skipped and the zip kept
            assertTrue(logged("upload app logs skip.(Not activated): "));
            assertTrue(cloud.received("draronex.net.diagnosis_data/applog/upload").isEmpty());
            assertFalse(cloud.uploadedKeys().contains("AppLogs/" + zip));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ALC")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
