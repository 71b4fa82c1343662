/*
 * Loads a drawable by key from the "start-anim" asset folder, decoding the opened stream with
 * Drawable.createFromStream. The activity field must be set before load is called, because its
 * resources supply the asset manager; an IOException is printed and load returns null.
 */
package animation;

import android.graphics.drawable.Drawable;

import com.peldatix.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public final class AssetDrawableLoader extends DrawableLoader {
    public MainActivity activity;

    @Override
    public final Drawable load(String key) {
        String filePath = "start-anim" + File.separator + key;
        Drawable drawable;

        // try-with-resources closes the asset stream once decoding is done, whichever way the
        // block exits.
        try (InputStream is = activity.getResources().getAssets().open(filePath)) {
            drawable = getDrawableWithSoftReference(is);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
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
