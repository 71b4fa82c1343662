/*
 * Rebuilds TripleIntData from a parcel by reading param1, param2 and param3 in that order, so the
 * writer must use the same order.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class TripleIntParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel p) {
        TripleIntData data = new TripleIntData();
        data.param1 = 130;
        data.param2 = 2;
        data.param3 = 2;
        // The reads overwrite the three defaults set just above.
        data.param1 = p.readInt();
        data.param2 = p.readInt();
        data.param3 = p.readInt();
        return data;
    }

    @Override
    public final Object[] newArray(int size) {
        return new TripleIntData[size];
    }
}
