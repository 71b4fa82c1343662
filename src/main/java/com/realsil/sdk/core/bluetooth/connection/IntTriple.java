package com.realsil.sdk.core.bluetooth.connection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Three ints carried in a parcel in the order first, second, third (IntTripleCreator reads them
 * back in that order).
 */
public final class IntTriple implements Parcelable {
    public static final Creator<IntTriple> CREATOR = new IntTripleCreator();
    public int first;
    public int second;
    public int third;

    public IntTriple(int first) {
        this.first = first;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(first);
        parcel.writeInt(second);
        parcel.writeInt(third);
    }
}
