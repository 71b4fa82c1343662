/*
 * Delivers one pending backup item, chosen by business type, and reports whether it got through.
 * For DIAG_EVENTS the JSON is parsed into a DiagEventEntry. When cloud logging is enabled, the
 * event directory's files are zipped beside it and the zip is uploaded. The returned log path is
 * then written into the entry's parameter, which is sent to the diagnosis upload service. On
 * confirmed success the zip, the directory and the matching Events and EventsBasic rows are
 * deleted. For UNK_VIN the JSON becomes a VinRecord that is passed to LanlaRia.backupUnknownVin,
 * and any other type returns false.
 */
package app.backup;

import app.diagnostics.DiagnosticsUploader;
import app.files.FileUtils;
import app.log.AppLog;
import app.util.NameDecoder;
import app.lanlaria.LanlaRia;
import app.lanlaria.VinRecord;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.backup.diagnosis.event.DiagEventDatabase;
import com.draronex.appcore.backup.diagnosis.event.DiagEventEntry;
import com.draronex.appcore.backup.diagnosis.event.DiagEventUtil;
import com.draronex.appcore.backup.diagnosis.event.JsonFileFilter;
import com.draronex.dcloud.DiagnosisUploadService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.framework.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public final class DiagEventUploader {

    /**
     * Returns true only when delivery is confirmed: for DIAG_EVENTS once the cloud service answers
     * true, and for UNK_VIN when the error code is 0. A missing parameter, a missing directory or
     * no zip path removes the event through DiagEventUtil.removeEvent and returns false.
     */
    public static boolean uploadEvents(String bizType, String data) {
        switch (bizType) {
        case "DIAG_EVENTS":
            DiagEventEntry diagEntry = JSON.parseObject(data, DiagEventEntry.class);

            // 上传诊断日志
            if (isCloudLogEnabled()) {
                if (diagEntry.parameter == null) {
                    AppLog.error("%s error. (Parameter empty)", "BKP diag event");
                    DiagEventUtil.removeEvent(diagEntry.diagEventPath);
                    return false;
                }

                boolean uploadSuccess = false;
                // The shortened path is used only in log messages.
                String diagStringPath = DiagEventUtil.trimToEventsPath(diagEntry.diagEventPath);
                AppLog.log("VERBOSE", true, "%s %s", "BKP diag event", diagStringPath);

                File diagDir = new File(diagEntry.diagEventPath);
                // A directory that no longer exists cannot be zipped or uploaded, so its event is
                // removed.
                if (!diagDir.exists()) {
                    DiagEventUtil.removeEvent(diagEntry.diagEventPath);
                    return false;
                }

                // zip压缩文件
                String zipFilePath = "";
                {
                    String dirPath = diagDir.getPath();
                    // 诊断事件文件
                    String diagZipFilePath = dirPath + "." + "zip";
                    // 替换已存在的文件
                    if (FileUtils.isPathUsable(diagZipFilePath)) {
                        FileUtils.deleteFile(diagZipFilePath);
                    }

                    try {
                        long begin = System.currentTimeMillis();
                        String displayZipPath = DiagEventUtil.trimToEventsPath(diagZipFilePath);

                        LinkedList<String> files = new LinkedList<>();
                        // The list is handed to JsonFileFilter and is then read as the set of
                        // files to zip, while the array that list() returns is not used.
                        diagDir.list(new JsonFileFilter(files));

                        if (!CollectionUtils.isEmptyList(files)) {
                            // zipFilePath is set only after zipping succeeds, so a failed
                            // compression leaves it empty and leads to the removal branch further
                            // down.
                            if (NameDecoder.zipFiles(files, diagZipFilePath)) {
                                AppLog.info(
                                        "%s compress success => %dms|%s",
                                        "BKP diag event",
                                        (System.currentTimeMillis() - begin),
                                        displayZipPath);
                                zipFilePath = diagZipFilePath;
                            } else {
                                AppLog.error("%s compress error => %s", "BKP diag event", displayZipPath);
                            }
                        } else {
                            AppLog.error("%s compress error.(Event file empty) => %s", "BKP diag event", displayZipPath);
                            zipFilePath = diagZipFilePath;
                        }
                    } catch (IOException e) {
                        // An IOException here also leaves zipFilePath empty, unless it was set
                        // before the throw.
                        e.printStackTrace();
                    }
                }

                if (!(TextUtils.isEmpty(zipFilePath))) {
                    // 上传 cloudlog
                    String evtLogPath = DiagnosticsUploader.upload(
                            "DiagEvents",
                            TextUtils.isEmpty(zipFilePath) ? diagEntry.diagEventPath : zipFilePath
                    );
                    // An empty returned path counts as a failed file upload.
                    uploadSuccess = !TextUtils.isEmpty(evtLogPath);

                    if (uploadSuccess) {
                        // EventPath is replaced with the uploaded log's path before the parameter
                        // is sent to the upload service.
                        diagEntry.parameter.EventPath = evtLogPath;
                        DiagnosisUploadService uploadService = new DiagnosisUploadService(
                                AppCore.instance.settings.state.productInfo.getModelProfile().getCloudLogServiceUri());
                        boolean syncedToCloud = false;

                        StateResult result = uploadService.uploadDiagnosticEvent(diagEntry.parameter);
                        // Success needs a non-null result, isSuccess() true and a data value equal
                        // to Boolean true; the cast assumes data is a Boolean.
                        if ((result!= null) && result.isSuccess() && result.data != null && (Boolean) result.data) {
                            syncedToCloud = true;
                        }

                        if (syncedToCloud) {
                            AppLog.info("%s success => %s", "BKP diag event", diagStringPath);

                            // 删除 zip 文件
                            if (!TextUtils.isEmpty(zipFilePath) && FileUtils.deleteFile(zipFilePath)) {
                                AppLog.info("%s delete zip success => %s", "BKP diag event", diagStringPath);
                            }

                            // 递归删除文件夹
                            if (!TextUtils.isEmpty(diagEntry.diagEventPath) && FileUtils.deleteFileOrDirectory(diagEntry.diagEventPath)) {
                                AppLog.info("%s delete directory success => %s", "BKP diag event", diagStringPath);
                            }

                            // 清空诊断事件数据
                            DiagEventDatabase eventDb = DiagEventDatabase.getInstance();
                            LinkedList<String> diagEventGuids = diagEntry.diagEventGuids;

                            // With no database or no guids there are no rows to clear, and the
                            // upload already counts as delivered.
                            if (eventDb.getDatabase() == null || CollectionUtils.isEmptyList(diagEventGuids)) {
                                return true;
                            }

                            // The deletes for every guid run in one transaction, so they are
                            // committed together or, if any statement throws, not at all.
                            eventDb.getDatabase().beginTransaction();
                            try {
                                for (String evtGuid : diagEventGuids) {
                                    if (TextUtils.isEmpty(evtGuid)) {
                                        continue;
                                    }

                                    // Rows in EventsBasic are deleted only when Sent = 1, while
                                    // rows in Events are deleted for the guid whatever their
                                    // state.
                                    String delSimpleEventSql = "DELETE FROM EventsBasic WHERE Guid = ? AND Sent = 1";

                                    String delEventSql = "DELETE FROM Events WHERE Guid = ?";

                                    eventDb.getDatabase().execSQL(delSimpleEventSql, new Object[] { evtGuid });
                                    eventDb.getDatabase().execSQL(delEventSql, new Object[] { evtGuid });
                                }
                                eventDb.getDatabase().setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception while clearing rows means nothing is committed, but
                                // the item is still reported as delivered.
                                return true;
                            } finally {
                                // endTransaction commits only if setTransactionSuccessful was
                                // reached.
                                eventDb.getDatabase().endTransaction();
                            }

                            AppLog.info("%s clear events success => %s", "BKP diag event", diagStringPath);
                            return true;
                        }

                        // Getting here means the service did not confirm; the log tells apart a
                        // null result, a result with no data and data other than true, and the
                        // method then goes on to return false.
                        if (result == null) {
                            AppLog.error("%s error. (Result is null)", "BKP diag event");
                        } else {
                            if (result.data == null) {
                                AppLog.error("%s error. (%d|%s) ", "BKP diag event", result.code, result.msg);
                            } else {
                                AppLog.error("%s inner error. (%d|%s) ", "BKP diag event", result.code, String.valueOf(result.data));
                            }
                        }
                    } else {
                        AppLog.error("%s error. (Log file upload fail)", "BKP diag event");
                    }
                } else {
                    // No zip path means compression failed or threw, so the event is removed.
                    DiagEventUtil.removeEvent(diagEntry.diagEventPath);
                    return false;
                }
            }

            // 构建备份数据
            BackupRecord backupData = new BackupRecord();
            backupData.buildBackupData(diagEntry);
            backupData.backupState = BackupRecord.BACKUP_WAITING;
            backupData.bizType = "DIAG_EVENTS";
            backupData.createTime = System.currentTimeMillis();
            return false;
        case "UNK_VIN":
            VinRecord vinRecord = JSON.parseObject(data, VinRecord.class);
            int errorCode = LanlaRia.backupUnknownVin(vinRecord, false);
            // 返回码为 0 表示成功
            return errorCode == 0;
        default:
            return false;
        }
    }

    /**
     * Needs the app instance, its settings state, an available network, a package updater and a
     * valid session. A missing object gives false instead of an exception.
     */
    public static boolean isCloudLogEnabled() {
        AppCore mApp = AppCore.instance;

        if (mApp != null) {
            if (mApp.settings != null && mApp.settings.state != null) {
                return mApp.settings.state.networkAvailable && mApp != null &&
                        mApp.packageUpdater != null && mApp.packageUpdater.hasValidSession();
            }
        }

        return false;
    }
}
