/*
 * Builds two log folder paths. One sits under the collector's files folder and the other under the
 * external files folder of the shared app context. Neither method creates the folder.
 */
package app.diagnosis.storage;

import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.diagnostic.framework.AppContextProvider;

import java.io.File;

/**
 * 应用日志目录。
 */
public final class AppLogPaths {

    /**
     * A slash is added only when the files path lacks one, so "/x/" and "/x" both give
     * "/x/Diagnosis/AppLogs".
     */
    public static String appLogsDir(AppLogsCollector collector) {
        String filePath = collector.getFilesDir().getPath();
        return filePath.endsWith("/") ? filePath + "Diagnosis/AppLogs" : filePath + "/Diagnosis/AppLogs";
    }

    public static String logsDir() {
        return AppContextProvider.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "Logs";
    }
}
