/*
 * Builds the csv and cds record folder paths the same way, differing only in the last folder name.
 * Neither method creates the folder.
 */
package app.diagnosis.storage;

import android.content.Context;
import android.os.Environment;

import com.draronex.diagnostic.framework.DeviceCompat;

/**
 * CSV/CDS 记录目录。
 */
public final class CsvRecordPaths {

    public static String csvRecordsDir(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath();
        // On screen type 8 the base moves from shared external storage to the app's own external
        // files folder. Otherwise the shared root is kept.
        if (DeviceCompat.getScreenType(context) == 8) {
            path = context.getExternalFilesDir(null).getAbsolutePath();
        }
        // A trailing slash check avoids a doubled separator; "/sdcard" and "/sdcard/" both give
        // "/sdcard/Diagnosis/csv_records".
        return path.endsWith("/") ? path + "Diagnosis/csv_records" : path + "/Diagnosis/csv_records";
    }

    public static String cdsRecordsDir(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath();
        if (DeviceCompat.getScreenType(context) == 8) {
            path = context.getExternalFilesDir(null).getAbsolutePath();
        }
        return path.endsWith("/") ? path + "Diagnosis/cds_records" : path + "/Diagnosis/cds_records";
    }
}
