/*
 * Immutable holder grouping a number, a name and an Android Context for a firmware file.
 */
package app.firmware;

import android.content.Context;

/**
 * 固件文件数据
 */
public final class ImageSource{
    public final int number;
    public final String name;

    public final Context context;

    public ImageSource(int number,String name,Context context){
        this.number = number;
        this.name   = name;

        this.context = context;
    }
}
