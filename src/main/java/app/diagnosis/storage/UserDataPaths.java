/*
 * Resolves the user data folder, preferring shared external storage and falling back to the app's
 * external files folder. The final path goes through FileUtils.ensureDirectory, whose result is
 * returned.
 */
package app.diagnosis.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.DeviceCompat;

import app.files.FileUtils;

import java.io.File;

/**
 * 用户数据目录。
 */
public final class UserDataPaths {

    public static String userDataDir(Context context) {
        int deviceMode = DeviceCompat.getDeviceMode(context);
        String cacheDir = null;
        // Shared storage is skipped for the Wild device mode and when removable external storage
        // is not mounted.
        if (deviceMode == DeviceCompat.DeviceType.Wild || (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable())) {
            cacheDir = null;
        } else {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && !TextUtils.isEmpty(dir.getPath())) {
                cacheDir = dir.getPath();
            }
        }

        // The fallback also covers a null or empty external storage path, so cacheDir has a value
        // before the slash check below.
        if (deviceMode == DeviceCompat.DeviceType.Wild || TextUtils.isEmpty(cacheDir)) {
            cacheDir = context.getExternalFilesDir("").getPath();
        }

        return FileUtils.ensureDirectory(cacheDir.endsWith("/") ? cacheDir + "Diagnosis/UserData" : cacheDir + "/Diagnosis/UserData");
    }
}
