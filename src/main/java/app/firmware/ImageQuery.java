package app.firmware;

import android.content.Context;

/**
 * Which image of a sub-file to open: source 1 reads it through the Context's assets, any other
 * source from the sub-file's path; the value for compressed or plain sub-files names the image.
 */
public final class ImageQuery {
    public int source;
    public Context context;
    public int icType;
    public int compressedValue;
    public int plainValue;

    /** The image id for an IC type: the value itself, kept to 16 bits as image ids are. */
    public static int resolve(int icType, int value) {
        return value & 0xFFFF;
    }
}
