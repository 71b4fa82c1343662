/*
 * Builds the path of location.txt in two places: directly under the app's files folder, or in a
 * Diagnosis folder on external storage. Neither method creates anything.
 */
package app.diagnosis.storage;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.framework.DeviceCompat;

import R.StringHelper;

/**
 * location.txt 文件路径。
 */
public final class LocationPaths {

    public static String internalLocationFile(Context context) {
        String filePath = context.getFilesDir().getPath();
        // After this step the path always ends with "/", so "/data/files" gives
        // "/data/files/location.txt".
        if (!filePath.endsWith("/")) {
            filePath = filePath + "/";
        }

        return StringHelper.appendStringString(new StringBuilder(),
                filePath.endsWith("/") ? filePath : filePath + "/", "location.txt");
    }

    public static String externalLocationFile(Context context) {
        String filePath = Environment.getExternalStorageDirectory().getPath();
        // As elsewhere, screen type 8 swaps shared external storage for the app's own external
        // files folder.
        if (DeviceCompat.getScreenType(context) == 8) {
            filePath = context.getExternalFilesDir(null).getAbsolutePath();
        }
        // Diagnosis is appended before the slash check, giving for example
        // "/sdcard/Diagnosis/location.txt".
        filePath = StringHelper.concat(filePath, "/Diagnosis");

        if (!filePath.endsWith("/")) {
            filePath = filePath + "/";
        }

        return StringHelper.appendStringString(new StringBuilder(),
                filePath.endsWith("/") ? filePath : filePath + "/", "location.txt");
    }
}
