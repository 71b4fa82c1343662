/*
 * Stores backup records and starts background backup work on its own thread. onStart creates a
 * HandlerThread and a TaskHandler on its looper, and points the handler back at this writer.
 * onResult posts a message to that handler only while the inherited running flag is true and busy
 * is not set. onStop quits the thread and clears busy. saveBackup reaches the database through the
 * handler's target, a DiagnosticDao, and inserts into backup_data unless a row with the same guid
 * already exists. It returns false while no handler exists.
 */
package app.backup;

import service.BaseDatabaseService;
import app.db.DbOpenHelper;
import app.log.AppLog;
import app.plugin.TaskHandler;
import app.plugin.UpdateListener;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;

import com.draronex.dcloud.models.OperatingResult;
import com.draronex.settings.StateTracker;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackupWriter extends BaseDatabaseService
        implements UpdateListener {
    public StateTracker settings;
    /** Handler */
    public TaskHandler handler;
    /** HandlerThread */
    public HandlerThread handlerThread;
    // 是否正在备份
    public AtomicBoolean busy = new AtomicBoolean(false);

    public BackupWriter(int version) {
        super(version);
    }

    @Override
    public final void onResult(OperatingResult result) {
        // running is inherited from the base service, and any result that arrives while it is
        // false is dropped with an error log.
        boolean active = this.running.get();

        if (!active) {
            AppLog.error("%s simple data fail, it is not running.", "BKP");
        } else {
            if (this.busy != null && this.busy.get()) {
                AppLog.verbose("%s simple data fail, it is busy now.", "BKP");
            } else {
                // Because busy is set before the message is sent, a result that arrives while the
                // work is pending is turned away and does not post a second message.
                this.busy.set(true);
                // 通知后台线程执行备份
                this.handler.sendEmptyMessage(4096);
            }
        }
    }

    @Override
    public final void onStart() {
        // 启动线程
        this.handlerThread = new HandlerThread(BackupWriter.class.getSimpleName().concat("$1"));
        this.handlerThread.start();
        // 自己处理数据
        this.handler = new TaskHandler(this.handlerThread.getLooper());
        this.handler.owner = this;
    }

    @Override
    public final void onStop() {
        //停止HandlerThread 对应的异步线程
        if (this.handlerThread != null) {
            // quit() stops the looper without handling any messages still in its queue.
            this.handlerThread.quit();
        }
        if (this.busy != null) {
            // Clearing busy lets the first onResult after a later start dispatch work again.
            this.busy.set(false);
        }
    }

    /**
     * 保存备份数据。
     *
     * @param data 备份数据。
     * @return 返回 {@code true} 为保存成功，否则失败。
     */
    public boolean saveBackup(BackupRecord data) {
        if (handler != null) {
            // The target is prepared before it is read, and the cast below assumes it is a
            // DiagnosticDao.
            handler.initBackupSource();
            DiagnosticDao diagDao = ((DiagnosticDao) handler.target);
            if (diagDao != null) {
                // 0 stands for a duplicate or nothing inserted, a row id for a new insert and -1
                // for a failed insert; only -1 makes the method return false.
                long dataId = 0;
                SQLiteOpenHelper dbHelper = (DbOpenHelper) diagDao.openHelper;
                if (data != null) {
                    // 查询是否已存在的备份记录
                    String where = "Guid = ?";
                    String[] args = new String[] { data.guid };
                    Cursor cursor = null;
                    BackupRecord lastData = null;

                    try {
                        cursor = dbHelper.getWritableDatabase().query(
                            "backup_data",
                            null,
                            where,
                            args,
                            null,
                            null, null, null
                        );

                        // If several rows share the guid, lastData ends up as the last one read;
                        // below, only whether it is null matters.
                        while (cursor != null && cursor.moveToNext()) {
                            lastData = new BackupRecord();
                            lastData.guid = cursor.getString(cursor.getColumnIndexOrThrow("Guid"));
                            lastData.bizType = cursor.getString(cursor.getColumnIndexOrThrow("BusinessType"));
                            lastData.data = cursor.getBlob(cursor.getColumnIndexOrThrow("BusinessData"));
                            lastData.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("CreateTime"));
                            lastData.tryTimes = cursor.getInt(cursor.getColumnIndexOrThrow("TryTimes"));
                            lastData.backupState = cursor.getInt(cursor.getColumnIndexOrThrow("BackupState"));
                            lastData.backupTime = cursor.getInt(cursor.getColumnIndexOrThrow("BackupTime"));
                        }
                    } catch (Exception e) {
                        // A failed query leaves lastData null, so the code goes on to try an
                        // insert.
                        e.printStackTrace();
                    } finally {
                        DiagnosticDao.closeCursor(cursor);
                    }

                    // An existing row with this guid is left as it is, and the new payload is not
                    // written; the call still counts as a success.
                    if (lastData != null) {
                        // 备份记录已存在，无需插入
                        dataId = 0;
                    } else {
                        // 备份记录不存在，插入数据记录
                        try {
                            ContentValues values = new ContentValues();
                            values.put("Guid", data.guid);
                            values.put("BusinessType", data.bizType);
                            values.put("BusinessData", data.data);
                            values.put("CreateTime", data.createTime);
                            values.put("TryTimes", data.tryTimes);
                            values.put("BackupState", data.backupState);
                            values.put("BackupTime", data.backupTime);

                            //将数据插入到数据表中
                            dataId = dbHelper.getWritableDatabase().insert("backup_data", null, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Setting -1 here is what turns an insert exception into a false
                            // return.
                            dataId = -1;
                        }
                    }
                }

                if (dataId != -1) {
                    return true;
                }
            }
        }

        return false;
    }
}
