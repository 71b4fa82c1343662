/*
 * Returns the text after a path's last dot in lower case, e.g. "a/B.TXT" gives "txt"; gives null
 * for empty or dot-ending paths and "" when there is no dot.
 */
package app.bytes;

import android.text.TextUtils;

import java.util.Locale;

public final class FileExtensions {
    public static String getFileExtension(String path) {
        if ((TextUtils.isEmpty(path)) || (path.endsWith("."))) {
            return null;
        }
        int i = path.lastIndexOf(".");
        if ((i != -1)) {
            return path.substring(i + 1).toLowerCase(Locale.US);
        }
        return "";
    }
}
