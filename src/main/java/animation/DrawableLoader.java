/*
 * Declares the single operation the loaders share: turning a string into a Drawable.
 */
package animation;

import android.graphics.drawable.Drawable;

public abstract class DrawableLoader {
    public abstract Drawable load(String filePath);
}
