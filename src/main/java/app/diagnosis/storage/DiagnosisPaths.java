/*
 * Resolves the app's Diagnosis folders and reads a whole text file. diagnosisDir is the shared
 * root: it always ends with a separator, so getConfigDir and operatingRecordDir append names
 * straight onto it. The vendor root comes either from a fixed path under /diagnose or from
 * vendorBaseDir, depending on DiagnoseDirs. Only getConfigDir and operatingRecordDir create
 * folders.
 */
package app.diagnosis.storage;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.framework.AppUtils;

import R.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Diagnosis 通用目录与文件读取。
 */
public final class DiagnosisPaths {

    public static String diagnosisDir(Context context) {
        Environment.getExternalStorageDirectory().getPath();
        // The result is filesDir plus "/Diagnosis" plus the separator, for example
        // "/data/app/files/Diagnosis/".
        return StringHelper.newBuilderTwo(context.getFilesDir().getPath(), "/Diagnosis").append(File.separator).toString();
    }

    /**
     * The configuration folder <filesDir>/Diagnosis/profile, where profile.json and surface.json
     * stand too; created if absent. No trailing separator.
     */
    public static String getConfigDir(Context context) {
        // This relies on diagnosisDir ending with a separator, since no separator is added before
        // "profile".
        String filePath = StringHelper.concat(diagnosisDir(context), "profile");
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    public static String vendorBaseDir(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath();
        // Shared external storage is used only when the package name, upper-cased with
        // Locale.ENGLISH, contains the marker; every other package uses its private files folder.
        if (!AppUtils.getPackageName(context).toUpperCase(Locale.ENGLISH).contains("A30UK")) {
            path = context.getFilesDir().getPath();
        }
        return StringHelper.concat(path, "/ACME");
    }

    public static String draronexDir(Context context) {
        // A fixed location under /diagnose wins whenever that area passes the availability check,
        // which may itself create folders.
        return DiagnoseDirs.isDiagnoseDirAvailable() ? "/diagnose/Acme/ACME" : vendorBaseDir(context);
    }

    /** The installed vehicle packages: <draronexDir>/Vehicles. */
    public static String vehiclesDir(Context context) {
        return StringHelper.concat(draronexDir(context), "/Vehicles");
    }

    public static String operatingRecordDir(Context context) {
        // The record folder sits beneath a ".nomedia" entry inside diagnosisDir and is created
        // with mkdirs when missing.
        String filePath = StringHelper.appendStringString(new StringBuilder().append(diagnosisDir(context)).append(".nomedia"), File.separator, "OperatingRecord");
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    /**
     * Returns an empty string when the file does not exist or any read fails; otherwise the bytes
     * are decoded as UTF-8.
     */
    public static String readFileText(String path) {
        String res = "";
        try {
            File file = new File(path);
            if (!file.exists()) {
                return "";
            }
            // try-with-resources closes the stream even when reading throws.
            try (InputStream in = new FileInputStream(path)) {
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                res = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
