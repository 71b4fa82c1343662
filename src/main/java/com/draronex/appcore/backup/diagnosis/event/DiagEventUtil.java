/*
 * Deletes the backup of one diagnosis event, keyed by the MD5 of its path, through the DAO held by
 * the task handler of the app's backup writer. Success and failure are both logged with the path
 * cut to start at ".Events".
 */
package com.draronex.appcore.backup.diagnosis.event;

import android.text.TextUtils;

import com.draronex.appcore.AppCore;

import app.backup.BackupWriter;
import app.backup.DiagnosticDao;
import app.files.FileUtils;
import app.log.AppLog;
import app.plugin.TaskHandler;

public final class DiagEventUtil {

    public static void removeEvent(String diagEventPath) {
        if (TextUtils.isEmpty(diagEventPath)) {
            AppLog.error("%s remove fail. (Parameter is empty)",
                    "BKP diag event");
            return;
        }
        //路径特征: /xxx/xxx/.Events/xxx
        String v_trim = trimToEventsPath(diagEventPath);
        AppCore appContext = AppCore.instance;
        if (appContext != null) {
            BackupWriter v_writer = appContext.backupWriter;
            if (v_writer != null) {
                String v_key = FileUtils.md5String(diagEventPath);
                TaskHandler v_handler = v_writer.handler;
                if (v_handler != null) {
                    // Runs before target is read, so the DAO is taken only after the backup source
                    // has been initialised.
                    v_handler.initBackupSource();
                    DiagnosticDao dao = (DiagnosticDao) v_handler.target;
                    // A deleteBackup result of -1 counts as failure and any other value as
                    // success; a null AppCore, writer, handler or DAO also falls through to the
                    // failure log below.
                    if (dao != null && dao.deleteBackup(v_key) != -1) {
                        //删除成功
                        AppLog.info("%s remove success => %s",
                                "BKP diag event", v_trim);
                        return;
                    }
                }
            }
        }
        AppLog.error("%s remove fail => %s",
                "BKP diag event", v_trim);
    }

    /**
     * Returns the part starting at ".Events", so "/sdcard/x/.Events/a.db" gives ".Events/a.db";
     * when the marker is absent or at index 0 the path comes back whole, and null or empty input
     * is returned unchanged.
     */
    public static String trimToEventsPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            int v_indx = path.indexOf(".Events");
            return v_indx > 0 ? path.substring(v_indx) : path;
        }
        return path;
    }
}
