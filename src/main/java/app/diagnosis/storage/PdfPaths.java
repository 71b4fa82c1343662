/*
 * Chooses the PDF output folder: shared external storage when it is mounted or not removable,
 * otherwise the activity's files folder.
 */
package app.diagnosis.storage;

import android.app.Activity;
import android.os.Environment;

/**
 * PDF 输出目录。
 */
public final class PdfPaths {

    public static String pdfDir(Activity activity) {
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            path = Environment.getExternalStorageDirectory().getPath();
        } else {
            path = activity.getFilesDir().getPath();
        }

        // The slash check keeps one separator; the folder is not created here.
        path = path.endsWith("/") ? path + "Diagnosis/Pdf" : path + "/Diagnosis/Pdf";
        return path;
    }
}
