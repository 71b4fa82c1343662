/*
 * Rebuilds IntTriple objects from a Parcel and allocates typed IntTriple arrays.
 */
package com.realsil.sdk.core.bluetooth.connection;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntTripleCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new IntTriple[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        IntTriple intTriple = new IntTriple(0);
        intTriple.first = 0;
        intTriple.second = 0;
        // Fields are read in the order first, second, third, so the writing side must write them
        // in that same order.
        intTriple.first = parcel.readInt();
        intTriple.second = parcel.readInt();
        intTriple.third = parcel.readInt();
        return intTriple;
    }
}
