/*
 * Decides whether the shared /diagnose area can hold the app's vendor folder, and joins path
 * pieces with the platform separator. isDiagnoseDirAvailable may create that folder and a hidden
 * probe file, so calling it can write to disk. DiagnosisPaths uses its answer to choose between a
 * fixed path under /diagnose and the app's own vendor root.
 */
package app.diagnosis.storage;

import android.text.TextUtils;
import android.util.Log;

import R.StringHelper;
import app.log.DeviceCheck;

import java.io.File;

/**
 * /diagnose 目录检测与路径拼接。
 */
public final class DiagnoseDirs {

    public static boolean isDiagnoseDirAvailable() {
        // Checked first so that nothing under /diagnose is touched when DeviceCheck.isAndroid10 is
        // true.
        if (DeviceCheck.isAndroid10()) {
            return false;
        }

        File dirFile = new File("/diagnose/Acme");
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile = null;
            // The vendor folder is created only when /diagnose itself already exists; if mkdir
            // fails, dirFile goes back to null and the method returns false.
            if (StringHelper.fileExists("/diagnose")) {
                dirFile = new File("/diagnose/Acme");
                dirFile.mkdir();
                if (!dirFile.exists()) {
                    dirFile = null;
                }
            }
        }

        if (dirFile == null) {
            Log.d("ACME", "dirFile == null");
            return false;
        }

        try {
            String[] temp;
            // An empty or unlistable folder gives no proof of access, so a hidden probe file is
            // created to test writing. A non-empty folder is accepted without that test.
            if ((temp = dirFile.list()) == null || temp.length <= 0) {
                File testFile = new File("/diagnose/Acme/.pvtest");
                if (testFile.exists()) {
                    Log.d("ACME", "testFile.exists()");
                    return true;
                }

                boolean result = testFile.createNewFile();
                Log.d("ACME", "createNewFile result:" + result);
                return result;
            }

            Log.d("ACME", "temp != null && temp.length > 0");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ACME", "return false;");
            return false;
        }
    }

    /**
     * Example: joinPath("/a", "b", "c") gives "/a/b/c", and an empty base gives "/b/c". With no
     * parts the base comes back unchanged, even if empty. The parts themselves are never trimmed.
     */
    public static String joinPath(String base, String... parts) {
        if (parts.length == 0) {
            return base;
        }

        if (TextUtils.isEmpty(base)) {
            base = File.separator;
        } else if (!base.endsWith(File.separator)) {
            base = StringHelper.concat(base, File.separator);
        }

        StringBuilder builder = new StringBuilder(base);
        for (int i = 0; i < parts.length; i++) {
            if (i == 0) {
                builder.append(parts[i]);
            } else {
                builder.append(File.separator);
                builder.append(parts[i]);
            }
        }

        return builder.toString();
    }
}
