/*
 * Builds a scan file path: base directory, then "Diagnosis/vinscan", then the scan mode, then
 * ".dat". The base is external storage, or the app's external files directory when the screen type
 * is 8.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.framework.DeviceCompat;

public final class ScanFilePaths {
    public static String buildScanPath(Context context, String scanMode) {
        StringBuilder builder = new StringBuilder();
        String basePath = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getScreenType(context) == 8) {
            basePath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        // Checking for a trailing slash avoids a doubled separator; base "/sdcard" with mode "abc"
        // gives "/sdcard/Diagnosis/vinscan/abc.dat".
        return builder.append(basePath.endsWith("/") ? basePath + "Diagnosis/vinscan" : basePath + "/Diagnosis/vinscan").append("/").append(scanMode).append(".dat").toString();
    }
}
