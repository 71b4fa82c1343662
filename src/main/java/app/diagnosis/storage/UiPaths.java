/*
 * Finds UI folders. uiDir and externalUiDir pick a root, either the internal files folder or
 * external storage, and pass it with the device model to uiDirFor. uiDirFor appends Diagnosis/ui
 * and the upper-cased model. latestChildDir separately picks, among the entries that
 * TypedFileFilter(5) accepts, the one whose name has the largest numeric value.
 */
package app.diagnosis.storage;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.framework.DeviceCompat;

import app.filters.TypedFileFilter;
import R.StringHelper;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UI 目录。
 */
public final class UiPaths {

    // 返回目录下名称数字最大的子目录
    public static String latestChildDir(String directory) {
        File file = new File(directory);
        if (!file.exists()) {
            // A missing folder, or one with no accepted entries, gives null rather than an empty
            // string.
            return null;
        }

        File[] files = file.listFiles(new TypedFileFilter(5));
        if (files == null || files.length == 0) {
            return null;
        }
        String path = files[0].getPath();
        // The first entry seeds the maximum. Later entries count only if their names are all
        // digits and strictly larger, so ties keep the earlier one.
        int latestVersion = Integer.parseInt(files[0].getName());
        for (int i = 1; i < files.length; i++) {
            String name = files[i].getName();
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher matcher = pattern.matcher(name);
            // Names are compared as numbers, not text: entries "3", "10" and "7" give "10", where
            // a text comparison would pick "7".
            if (matcher.matches() && latestVersion < Integer.parseInt(files[i].getName())) {
                path = files[i].getPath();
                latestVersion = Integer.parseInt(files[i].getName());
            }
        }

        return path;
    }

    public static String uiDir(Context context) {
        String model = DeviceCompat.getModel(context);
        String dir = context.getFilesDir().getPath();
        return uiDirFor(dir, model);
    }

    public static String uiDirFor(String rootPath, String model) {
        if (rootPath.endsWith("/")) {
            // Locale.ENGLISH keeps upper-casing independent of the device language. Example: root
            // "/data/files" and model "x5" give "/data/files/Diagnosis/ui/X5".
            return StringHelper.newBuilderTwo(rootPath, "Diagnosis/ui/").append(model.toUpperCase(Locale.ENGLISH)).toString();
        }

        return StringHelper.newBuilderTwo(rootPath, "/Diagnosis/ui/").append(model.toUpperCase(Locale.ENGLISH)).toString();
    }

    public static String externalUiDir(Context context) {
        String model = DeviceCompat.getModel(context);
        String path = Environment.getExternalStorageDirectory().getPath();
        path = DeviceCompat.getScreenType(context) == 8 ? context.getExternalFilesDir(null).getAbsolutePath() : path;
        return uiDirFor(path, model);
    }
}
