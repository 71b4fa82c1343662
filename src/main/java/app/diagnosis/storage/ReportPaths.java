/*
 * Builds the report folder path and a trace log file path from the same base rule: shared external
 * storage, or the app's external files folder on screen type 8. Neither method creates folders.
 */
package app.diagnosis.storage;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.framework.DateFormatter;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.util.Date;

/**
 * 诊断报告与跟踪日志目录。
 */
public final class ReportPaths {

    public static String reportsDir(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getScreenType(context) == 8) {
            path = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return path.endsWith("/") ? path + "Diagnosis/reports" : path + "/Diagnosis/reports";
    }

    public static String traceLogFile(Context context, String traceId) {
        Date now = new Date();
        // Despite the variable name, this is the file name: a 12-digit yyMMddHHmmss stamp plus
        // ".log", to the second.
        String folder = DateFormatter.createFormat("yyMMddHHmmss").format(now) + ".log";
        String path = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getScreenType(context) == 8) {
            path = context.getExternalFilesDir(null).getAbsolutePath();
        }

        path = (!path.endsWith("/")) ? (path + "/Diagnosis/traces") : (path + "Diagnosis/traces");
        // The result is <base>/Diagnosis/traces/<traceId>/<stamp>.log, one subfolder per trace id.
        path = path + "/" + traceId + "/" + folder;

        return path;
    }
}
