/*
 * Decides which files in the app log directory are kept when passed to File.listFiles, and deletes
 * some of the others while doing so. Mode 0 selects .log files and any other mode selects .zip
 * archives. In both modes a matching file that AppLogsCollector reports as expired is deleted at
 * once, except an expired .log file that is still recorded in the collector's error log store as a
 * crash.
 */
package applogs;

import android.util.Log;

import app.files.FileUtils;

import com.draronex.appcore.log.AppLogsCollector;

import java.io.File;
import java.io.FileFilter;

public final class AppLogsFileFilter implements FileFilter {
    public final int mode;
    public final AppLogsCollector collector;


    public AppLogsFileFilter(AppLogsCollector logsCollector, int iMode) {
        this.mode = iMode;
        this.collector = logsCollector;
    }

    /**
     * Files with the wrong extension are rejected and left on disk. Only a matching, expired file
     * is deleted, so listing a directory through this filter also prunes it.
     */
    public final boolean accept(File file) {
        AppLogsCollector logsCollector = this.collector;
        switch (mode) {
            case 0:
                boolean crsah = false;
                if (file.getName().endsWith(".log")) {
                    // The error log store may be null, and then no file counts as a crash.
                    if (logsCollector.errorLogStore != null && logsCollector.errorLogStore.readObject(file.getName()) != null) {
                        crsah = true;
                    }
                    // stale logs are removed unless they belong to a crash
                    if (AppLogsCollector.isExpiredLogFile(file) && !crsah) {
                        FileUtils.deleteFile(file.getAbsolutePath());
                        return false;
                    }
                    return true;
                }
                return false;
            default:
                if (file.getName().endsWith(".zip")) {
                    if (AppLogsCollector.isExpiredLogFile(file)) {
                        FileUtils.deleteFile(file.getPath());
                        Log.i("ALC", "upload app logs lifespan OOR =>" + file.getName());
                        return false;
                    }
                    return true;
                }
                return false;
        }
    }

}
