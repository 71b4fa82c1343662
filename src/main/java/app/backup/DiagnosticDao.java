/*
 * Reads and writes diagnostic data in the SQLite database reached through the inherited
 * openHelper, cast to DbOpenHelper. It deletes download_log and backup_data rows by guid. It
 * updates a backup row's try count, plus its state and time once the backup succeeded. It reads
 * diag_report, try_out and diag_biz_data rows into models, and business data blobs are gunzipped
 * and then decrypted before they are returned. The static helpers close cursors and map the
 * cursor's current row to a model.
 */
package app.backup;

import service.BaseDatabaseService;
import app.db.DbOpenHelper;
import app.util.DeviceUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.draronex.appcore.database.DiagBizDataModel;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.TryoutModel;
import com.draronex.appcore.database.UnknownVinModel;
import com.draronex.dcloud.CryptoUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 诊断业务数据存取类。
 */
public final class DiagnosticDao extends BaseDatabaseService {
    public DiagnosticDao(int version) {
        super(version);
    }

    /**
     * The guid is bound into a compiled statement, and the number of rows deleted is returned. The
     * statement is closed even when the delete throws, and the exception then reaches the caller.
     */
    public int deleteDownloadLog(String guid) {
        String sql = "DELETE FROM download_log WHERE Guid = ?";
        SQLiteDatabase db = ((DbOpenHelper)this.openHelper).getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.bindString(1, guid);
            return stmt.executeUpdateDelete();
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns the number of rows deleted, 0 when no row has the guid, or -1 when any exception is
     * caught and printed.
     */
    public int deleteBackup(String guid) {
        try {
            SQLiteDatabase db = ((DbOpenHelper)this.openHelper).getWritableDatabase();
            String where = "Guid = ?";
            String[] args = new String[] { guid };
            return db.delete("backup_data", where, args);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * TryTimes is always written. BackupState and BackupTime are written only for BACKUP_SUCCESS,
     * so a waiting record keeps its stored state and time. Exceptions are printed and not
     * rethrown, and nothing is returned.
     */
    public void updateBackup(BackupRecord record) {
        try {
            String where = "Guid = ?";
            String args[] = new String [] { record.guid };

            ContentValues values = new ContentValues();
            values.put("TryTimes", record.tryTimes);
            if (record.backupState == BackupRecord.BACKUP_SUCCESS) {
                values.put("BackupState", record.backupState);
                values.put("BackupTime", record.backupTime);
            }
            //更新数据表中的记录
            SQLiteDatabase db = ((DbOpenHelper)this.openHelper).getWritableDatabase();
            db.update("backup_data", values, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DiagnosticReportModel queryReport(int reportId) {
        DiagnosticReportModel model = null;
        // reportId is an int, so the concatenation gives plain SQL such as "SELECT * FROM
        // diag_report WHERE report_id=42;".
        String sql = "SELECT * FROM diag_report WHERE report_id="+reportId+";";
        Cursor cursor = rawQuery(sql);

        // A null cursor and a query with no rows both give null.
        if (cursor == null) {
            return null;
        }

        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            model = readDiagnosticReport(cursor);
        }

        closeCursor(cursor);
        return model;
    }

    public TryoutModel queryTryout(){
        TryoutModel model = null;
        // Looks up a single fixed dpkg_id and returns null when no such row exists.
        String sql = "SELECT * FROM try_out WHERE dpkg_id='ANY_DIAGNOSIS_PACKAGE';";
        Cursor cursor = rawQuery(sql);
        if (cursor == null) {
            return null;
        }

        if (cursor.moveToNext()) {
            model = new TryoutModel();

            // getColumnIndex returns -1 for a column the result lacks, so a missing column leaves
            // the model's default value.
            int idxId = cursor.getColumnIndex("dpkg_id");
            if (idxId > -1) {
                model.dpkg_id = cursor.getString(idxId);
            }

            int idxTimes = cursor.getColumnIndex("times");
            if (idxTimes > -1) {
                model.times = cursor.getInt(idxTimes);
            }
        }

        closeCursor(cursor);
        return model;
    }

    /**
     * Returns a raw ArrayList of DiagBizDataModel, newest UpdateTime first. An empty or null
     * bizKey matches every key of the type, and isAccount becomes the AccountFlag text "1" or "0".
     */
    public ArrayList queryBizData(String bizType, String bizKey, boolean isAccount) {
        SQLiteDatabase db = ((DbOpenHelper)this.openHelper).getWritableDatabase();
        String selection = null;
        String[] selectionArgs = null;

        // 根据业务类型和业务关键字查询
        if (TextUtils.isEmpty(bizKey)) {
            selection = "BusinessType = ? and AccountFlag = ?";
            selectionArgs = new String[] { bizType, isAccount ? "1" : "0" };
        } else {
            selection = "BusinessType = ? and BusinessKey = ? and AccountFlag = ?";
            selectionArgs = new String[] { bizType, bizKey, isAccount ? "1" : "0" };
        }

        String orderBy = "UpdateTime DESC";
        // Unlike the backup methods, exceptions from opening or querying the database are not
        // caught here.
        Cursor cursor = db.query(
            "diag_biz_data",
            null,
            selection,
            selectionArgs,
            null,
            null,
            orderBy,
            null
        );

        ArrayList dataList = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            DiagBizDataModel data = new DiagBizDataModel();
            data.bizType = cursor.getString(cursor.getColumnIndexOrThrow("BusinessType"));
            data.bizKey = cursor.getString(cursor.getColumnIndexOrThrow("BusinessKey"));
            // AccountFlag counts as true only when it is exactly 1.
            data.isAccountData = cursor.getInt(cursor.getColumnIndexOrThrow("AccountFlag")) == 1;

            byte[] content = cursor.getBlob(cursor.getColumnIndexOrThrow("BusinessData"));
            try {
                // The blob is gunzipped to text and that text is DES-decrypted, so a row must hold
                // the gzip of the encrypted string.
                data.bizData = CryptoUtils.decryptDes(DeviceUtils.gzipDecompressToString(content));
            } catch (Exception e) {
                e.printStackTrace();
                // A row that fails to decompress or decrypt is skipped, and the rest of the rows
                // are still read.
                continue;
            }

            dataList.add(data);
        }

        closeCursor(cursor);
        return dataList;
    }

    /** 关闭游标 */
    public static void closeCursor(Cursor cursor) {
        // Accepts null, so callers can pass a cursor whose query failed or never ran.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 读取未知VIN数据表中的一行数据。
     *
     * @return 返回未知VIN数据模型。
     */
    public static UnknownVinModel readUnknownVin(Cursor cursor) {
        // Reads the cursor's current row without moving it, so the caller must position the cursor
        // first; columns the cursor lacks are left unset.
        UnknownVinModel model = new UnknownVinModel();

        int idx;

        idx = cursor.getColumnIndex("reg_id");
        if (idx > -1) {
            model.reg_id = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("ver");
        if (idx > -1) {
            model.ver = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("time");
        if (idx > -1) {
            model.time = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("vin");
        if (idx > -1) {
            model.vin = cursor.getString(idx);
        }

        return model;
    }

    /**
     * 读取诊断报告表中的一行数据。
     *
     * @return 返回详细诊断报告模型。
     */
    public static DiagnosticReportModel readDiagnosticReport(Cursor cursor) {
        // Reads only the current row and sets a field only when its column exists, so a cursor
        // with fewer columns still yields a partly filled model.
        int idx;
        DiagnosticReportModel model = new DiagnosticReportModel();

        idx = cursor.getColumnIndex("report_id");
        if (idx > -1) {
            model.reportId = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("rep_guid");
        if (idx > -1) {
            model.rep_guid = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("category");
        if (idx > -1) {
            model.category = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("vehicle");
        if (idx > -1) {
            model.vehicle = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("packagename");
        if (idx > -1) {
            model.packagename = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("time");
        if (idx > -1) {
            try {
                // time holds epoch milliseconds; if reading it fails, time is set to null.
                model.time = new Date(cursor.getLong(idx));
            } catch (Exception e) {
                model.time = null;
            }
        }

        idx = cursor.getColumnIndex("duration");
        if (idx > -1) {
            model.duration = cursor.getInt(idx);
        }

        idx = cursor.getColumnIndex("sawn");
        if (idx > -1) {
            // sawn, synced and thirdsynced are stored as integers where any value above 0 is true;
            // for example 2 reads as true, while 0 or -1 read as false.
            model.sawn = cursor.getInt(idx) > 0;
        }

        idx = cursor.getColumnIndex("synced");
        if (idx > -1) {
            model.synced = cursor.getInt(idx) > 0;
        }

        idx = cursor.getColumnIndex("thirdsynced");
        if (idx > -1) {
            model.thirdsynced = cursor.getInt(idx) > 0;
        }

        idx = cursor.getColumnIndex("state");
        if (idx > -1) {
            model.state = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("content");
        if (idx > -1) {
            model.content = cursor.getBlob(idx);
        }

        idx = cursor.getColumnIndex("trace_file");
        if (idx > -1) {
            model.trace_file = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("att_file1");
        if (idx > -1) {
            model.att_file1 = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("att_file2");
        if (idx > -1) {
            model.att_file2 = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("att_file3");
        if (idx > -1) {
            model.att_file3 = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("remarks");
        if (idx > -1) {
            model.remarks = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("pack_id");
        if (idx > -1) {
            model.pack_id = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("pack_ver");
        if (idx > -1) {
            model.pack_ver = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("app_ver");
        if (idx > -1) {
            model.app_ver = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("ui_ver");
        if (idx > -1) {
            model.ui_ver = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("model");
        if (idx > -1) {
            model.model = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("bill_order");
        if (idx > -1) {
            model.bill_order = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("cust_name");
        if (idx > -1) {
            model.cust_name = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("cust_email");
        if (idx > -1) {
            model.cust_email = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("cust_tel");
        if (idx > -1) {
            model.cust_tel = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("cust_addr");
        if (idx > -1) {
            model.cust_addr = cursor.getString(idx);
        }

        idx = cursor.getColumnIndex("vehSysId");
        if (idx > -1) {
            model.vehSysId = cursor.getLong(idx);
        }

        idx = cursor.getColumnIndex("diag_path");
        if (idx > -1) {
            model.diag_path = cursor.getString(idx);
        }

        return model;
    }
}
