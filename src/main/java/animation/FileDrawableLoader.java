/*
 * Decodes a drawable from a file path on disk. It returns null for an empty path, for a path
 * FileUtils.isPathUsable rejects, or for a file that cannot be opened.
 */
package animation;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.files.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public final class FileDrawableLoader extends DrawableLoader {
    @Override
    public final Drawable load(String filePath) {
        boolean empty = TextUtils.isEmpty(filePath);
        if (empty) {
            return null;
        }

        // The path is checked before any stream is opened, so an unusable path returns null
        // quietly, without printing a stack trace.
        if (!FileUtils.isPathUsable(filePath)) {
            return null;
        }

        InputStream is = null;
        Drawable drawable;
        try {
            is = new FileInputStream(filePath);
            drawable = getDrawableWithSoftReference(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

    private Drawable getDrawableWithSoftReference(InputStream is) {
        SoftReference<Drawable> drawableSoftReference;
        if (is != null) {
            drawableSoftReference = new SoftReference<>(Drawable.createFromStream(is, "bg"));
            return drawableSoftReference.get();
        }
        return null;
    }
}
