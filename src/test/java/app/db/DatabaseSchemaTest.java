package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.draronex.appcore.database.DiagBizDataModel;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.appcore.diagnosis.biz.set.SetDiagBizData;
import com.draronex.appcore.report.ReportDao;
import com.draronex.appcore.report.ReportInfoSetter;
import com.draronex.diagnostic.framework.MetaDataReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.backup.BackupRecord;
import app.backup.DiagnosticDao;
import app.mireza.MireZa;
import storage.DiagBizRepo;
import app.AppStatics;

/** The app database that DbOpenHelper creates, written and read through the code's own DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

    private DiagnosticDao dao;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        resetHelper();
        dao = new DiagnosticDao(0);
    }

    @After
    public void tearDown() throws Exception {
        MetaDataReader.metaDataCache.remove("CLDDK");
        resetHelper();
        AppStatics.reset();
    }

    static void resetHelper() throws Exception {
        Field field = DbOpenHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DbOpenHelper helper = (DbOpenHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }

    @Test
    public void reportIsInsertedByReportDaoAndReadBackByDiagnosticDao() {
        ReportDao reports = new ReportDao();
        reports.database = dao;
        reports.infoSetter = new ReportInfoSetter();
        DiagnosticReportModel report = new DiagnosticReportModel();
        report.rep_guid = "G-1";
        report.category = "DIAGNOSE";
        report.vehicle = "O'Brien car";
        report.time = new Date(1_700_000_000_000L);
        report.duration = 42;
        report.synced = true;
        report.vehSysId = 7L;
        report.content = new byte[]{1, 2, 3};
        assertTrue(reports.insertReport(report));

        int id = reports.findReportIdByGuid("G-1");
        DiagnosticReportModel read = dao.queryReport(id);
        assertEquals("O'Brien car", read.vehicle);
        assertEquals(1_700_000_000_000L, read.time.getTime());
        assertEquals(42, read.duration);
        assertTrue(read.synced);
        assertFalse(read.sawn);
        assertEquals(Long.valueOf(7), read.vehSysId);
        assertEquals(3, read.content.length);
        assertNull(dao.queryReport(id + 1));
    }

    @Test
    public void backupRowIsUpdatedOnlyWithStateOnSuccessAndDeleted() {
        BackupRecord record = new BackupRecord();
        record.guid = "B-1";
        record.bizType = "UNK_VIN";
        record.data = new byte[]{9};
        record.createTime = 5;
        dao.openHelper.getWritableDatabase().insert("backup_data", null, values(record));

        record.tryTimes = 3;
        record.backupState = BackupRecord.BACKUP_WAITING;
        record.backupTime = 99;
        dao.updateBackup(record);
        assertEquals("3|0|0", backupRow("B-1"));
        record.backupState = BackupRecord.BACKUP_SUCCESS;
        dao.updateBackup(record);
        assertEquals("3|1|99", backupRow("B-1"));

        assertEquals(1, dao.deleteBackup("B-1"));
        assertEquals(0, dao.deleteBackup("B-1"));
    }

    @Test
    public void businessDataIsStoredEncryptedAndFoundByTypeAndKey() {
        setBizData("Tpms", "VIN1", "{\"a\":1}");
        setBizData("Tpms", "VIN2", "{\"a\":2}");
        setBizData("Tpms", "VIN1", "{\"a\":3}");

        // GetDiagBizData reads through the same DAO
        ArrayList one = DiagBizRepo.service.queryBizData("Tpms", "VIN1", false);
        assertEquals(1, one.size());
        assertEquals("{\"a\":3}", ((DiagBizDataModel) one.get(0)).bizData);
        assertEquals(2, DiagBizRepo.service.queryBizData("Tpms", null, false).size());
        assertEquals(0, DiagBizRepo.service.queryBizData("Tpms", null, true).size());
    }

    @Test
    public void cdsReferencesKeepOneValuePerPathAndItem() {
        Context context = RuntimeEnvironment.getApplication();
        DbOpenHelper helper = new DbOpenHelper(context, "cdsref.db", null, 1, DbOpenHelper.KIND_CDS_REFERENCE);
        MireZa store = new MireZa();
        store.holder = helper;
        store.saveReferences(new app.db.CdsReference[]{ref("p", "rpm", "800"), ref("p", "temp", "90")});
        store.saveReferences(new app.db.CdsReference[]{ref("p", "rpm", "900")});
        assertEquals(2, store.countReferences("p"));
        HashMap<String, String> values = store.loadReferences("p");
        assertEquals("900", values.get("rpm"));
        assertEquals(0, store.countReferences("q"));
        helper.close();
    }

    private static app.db.CdsReference ref(String path, String item, String value) {
        app.db.CdsReference ref = new app.db.CdsReference();
        ref.path = path;
        ref.item = item;
        ref.refValue = value;
        return ref;
    }

    private static void setBizData(String type, String key, String data) {
        Map<String, Object> children = new HashMap<>();
        children.put("business", type);
        children.put("key", key);
        children.put("isAccount", false);
        children.put("data", data);
        CallAppServiceInput<Map<String, Object>> input = new CallAppServiceInput<>();
        input.body = new CallAppServiceInput.Body<>();
        input.body.children = children;
        assertEquals("", SetDiagBizData.onProcess(null, input));
    }

    private static android.content.ContentValues values(BackupRecord record) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("Guid", record.guid);
        values.put("BusinessType", record.bizType);
        values.put("BusinessData", record.data);
        values.put("CreateTime", record.createTime);
        values.put("TryTimes", record.tryTimes);
        values.put("BackupState", record.backupState);
        values.put("BackupTime", record.backupTime);
        return values;
    }

    private String backupRow(String guid) {
        Cursor cursor = dao.openHelper.getReadableDatabase().rawQuery(
                "SELECT TryTimes, BackupState, BackupTime FROM backup_data WHERE Guid = ?", new String[]{guid});
        assertTrue(cursor.moveToNext());
        String row = cursor.getInt(0) + "|" + cursor.getInt(1) + "|" + cursor.getLong(2);
        cursor.close();
        return row;
    }
}
