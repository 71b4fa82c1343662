package imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

/**
 * Joins the captures of a long screenshot into one bitmap. Each capture is one scroll step below
 * the one before; when lastHeight is above 0 the last capture shows the page's bottom, of which
 * only its lowest lastHeight rows are new.
 */
public final class ImageMerger {

    /**
     * A null capture keeps its place (its rows stay empty). totalHeight of 0 or less uses the sum
     * of the parts. Returns null when there is no capture at all.
     */
    public static Bitmap merge(List<Bitmap> bitmaps, int totalHeight, int lastHeight) {
        Bitmap first = null;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                first = bitmap;
                break;
            }
        }
        if (first == null) {
            return null;
        }
        int width = first.getWidth();
        int step = first.getHeight();
        int count = bitmaps.size();
        int height = totalHeight;
        if (height <= 0) {
            height = lastHeight > 0 ? step * (count - 1) + Math.min(lastHeight, step) : step * count;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int top = 0;
        for (int i = 0; i < count && top < height; i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (i == count - 1 && lastHeight > 0) {
                if (bitmap != null) {
                    int rows = Math.min(Math.min(lastHeight, bitmap.getHeight()), height - top);
                    Rect src = new Rect(0, bitmap.getHeight() - rows, bitmap.getWidth(), bitmap.getHeight());
                    Rect dst = new Rect(0, top, bitmap.getWidth(), top + rows);
                    canvas.drawBitmap(bitmap, src, dst, null);
                }
                break;
            }
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0f, (float) top, null);
                top += bitmap.getHeight();
            } else {
                top += step;
            }
        }
        return result;
    }
}
