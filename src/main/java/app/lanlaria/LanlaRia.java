/*
 * Reports an unrecognised VIN record to a cloud log service and, when that fails, can keep it in
 * the local backup store for a later attempt. backupUnknownVin can skip a VIN equal to the one
 * last handled, posts the serial number, VIN and database version when cloud logging is enabled,
 * and otherwise or on failure hands the record to BackupWriter. The static lastVin is shared by
 * every call and is the only state kept between calls.
 */
package app.lanlaria;

import android.text.TextUtils;

import com.draronex.appcore.AppCore;
import com.draronex.dcloud.AutovinLogService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import app.backup.BackupRecord;
import app.backup.BackupWriter;
import app.backup.DiagEventUploader;
import app.log.AppLog;

public final class LanlaRia {
    private static final String log_tag = "BKP UNK vin";

    /**
     * VIN of the most recent call, compared on the next call to drop repeats; a null or empty
     * value disables the check.
     */
    public static String lastVin;

    /**
     * Returns -1 for a repeat, 0 when the record is uploaded or saved locally, and 10000 when
     * neither happens. The repeat check runs only when saveWhenFail is true: with lastVin "ABC"
     * and VINCode "ABC" the call returns -1, while with saveWhenFail false the same record is
     * posted again.
     */
    public static int backupUnknownVin(VinRecord vinRecord,boolean saveWhenFail) {
        if (saveWhenFail) {
            // check repeated
            if (vinRecord != null && !TextUtils.isEmpty(lastVin) && TextUtils.equals(lastVin, vinRecord.VINCode)) {
                AppLog.verbose("%s repeat => %s|%s", log_tag, vinRecord.VINCode, vinRecord.DBVersion);
                return -1;
            }
        }
        // lastVin is updated before uploading and cleared again if the record is neither uploaded nor saved.
        lastVin = vinRecord.VINCode;
        boolean success = false;
        AutovinLogService client;
        StateResult result;
        // With cloud logging disabled, success stays false and the record goes straight to the
        // local save path.
        if (DiagEventUploader.isCloudLogEnabled()) {
            // call
            CallServiceParameter arg = new CallServiceParameter();
            arg.CultureInfo = AppCore.instance.settings.state.productInfo.getUserProfile().getCulture();
            arg.SessionID = AppCore.instance.packageUpdater.getSessionId();
            // The request body has the form sno=<serial>&vin=<VIN>&ver=<DBVersion>.
            arg.Content = "sno=" + DeviceCompat.getSerialNo(AppContextProvider.getContext()) + "&vin="
                    + vinRecord.VINCode + "&ver=" + vinRecord.DBVersion;
            client = new AutovinLogService(AppCore.instance.settings.state.productInfo.getModelProfile().getCloudPadServiceUri());
            OperatingResult outResult = client.addAutovinLog(arg);
            // Success needs both the transport result and the inner StateResult to report success;
            // if either fails, success stays false.
            if (outResult != null && outResult.isSuccess()) {
                result = (StateResult) outResult.Result;

                if (result != null && result.isSuccess()) {
                    // log
                    AppLog.info("%s success => %s|%s", log_tag, vinRecord.VINCode, vinRecord.DBVersion);
                    success = true;
                }
            }
            // Picks one of three log messages: no result at all, a transport error code and
            // message, or the inner state code and message.
            if (!success) {
                // log
                if (outResult == null) {
                    AppLog.error("%s error. (Result is null)", log_tag);
                } else if (outResult.Result == null) {
                    AppLog.error("%s error. (%d|%s) ", log_tag, outResult.ErrorCode, outResult.Message);
                } else {
                    AppLog.error("%s inner error. (%d|%s) ", log_tag, ((StateResult) outResult.Result).code,
                            ((StateResult) outResult.Result).msg);
                }
            }
        }

        if (!success) {
            // create
            BackupRecord item = vinRecord.convert2BackupData();
            // With saveWhenFail false the failure returns 10000, and lastVin keeps this VIN.
            if (saveWhenFail) {
                BackupWriter backupWriter = AppCore.instance == null ? null : AppCore.instance.backupWriter;
                // save
                if (backupWriter != null && backupWriter.saveBackup(item)) {
                    AppLog.debug("%s fail, save to db then try next time.", log_tag);
                    return 0;
                }
                AppLog.error("%s fail, save to db fail.", log_tag);
                // Clearing lastVin lets the same VIN be tried again on the next call.
                lastVin = null;
            }
            return 10000;
        }

        // OK
        return 0;
    }
}
