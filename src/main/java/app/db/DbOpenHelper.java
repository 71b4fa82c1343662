package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite databases. Kind 0 is the app database (reports, try-out counts, business
 * data, backups, download logs, unknown VINs); kind 1 is the data-stream reference database.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    public static final String APP_DATABASE = "diagnosis.db";
    public static final int APP_DATABASE_VERSION = 1;

    public static final int KIND_APP = 0;
    public static final int KIND_CDS_REFERENCE = 1;

    private static DbOpenHelper instance;

    public final int kind;

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int kind) {
        super(context, name, factory, version);
        this.kind = kind;
    }

    /** The helper of the app database, shared by the process; null before the app has a context. */
    public static synchronized DbOpenHelper getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new DbOpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                    APP_DATABASE, null, APP_DATABASE_VERSION, KIND_APP);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (kind == KIND_CDS_REFERENCE) {
            db.execSQL("CREATE TABLE IF NOT EXISTS cds_tab_reference(cds_path VARCHAR NOT NULL,cds_item VARCHAR NOT NULL,"
                    + "cds_ref_value VARCHAR,CONSTRAINT PK_path_item PRIMARY KEY(cds_path,cds_item));");
            return;
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_report(report_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "rep_guid VARCHAR,category VARCHAR,vehicle VARCHAR,packagename VARCHAR,time INTEGER,duration INTEGER,"
                + "sawn INTEGER,synced INTEGER,thirdsynced INTEGER,state VARCHAR,content BLOB,trace_file VARCHAR,"
                + "att_file1 VARCHAR,att_file2 VARCHAR,att_file3 VARCHAR,remarks VARCHAR,pack_id VARCHAR,pack_ver VARCHAR,"
                + "app_ver VARCHAR,ui_ver VARCHAR,model VARCHAR,bill_order VARCHAR,cust_name VARCHAR,cust_email VARCHAR,"
                + "cust_tel VARCHAR,cust_addr VARCHAR,vehSysId INTEGER,diag_path VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS try_out(dpkg_id VARCHAR PRIMARY KEY,times INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_biz_data(Guid VARCHAR PRIMARY KEY,BusinessType VARCHAR,"
                + "BusinessKey VARCHAR,AccountFlag INTEGER,BusinessData BLOB,UpdateTime INTEGER,CreateTime INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS backup_data(Guid VARCHAR PRIMARY KEY,BusinessType VARCHAR,"
                + "BusinessData BLOB,CreateTime INTEGER,TryTimes INTEGER,BackupState INTEGER,BackupTime INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_log(Guid VARCHAR PRIMARY KEY,ResType INTEGER,ResCode VARCHAR,"
                + "OSVersion VARCHAR,AppVersion VARCHAR,DownloadUrl VARCHAR,DownloadSize INTEGER,DownloadIndex INTEGER,"
                + "FileSize INTEGER,Result INTEGER,ResultCode INTEGER,ResultMsg VARCHAR,DownloadBegin INTEGER,"
                + "DownloadEnd INTEGER,DownloadSpeed INTEGER,FilePath VARCHAR,SyncState INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS unknown_vin(reg_id INTEGER PRIMARY KEY AUTOINCREMENT,vin VARCHAR,"
                + "time INTEGER,ver VARCHAR);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
