/*
 * Rebuilds an SppConfig from a parcel by reading the fields in the order SppConfig.writeToParcel
 * wrote them.
 */
package app.spp;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public final class SppConfigCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel _parcel_)
    {
        SppConfig config = new SppConfig();

        config.dataWriteType = BluetoothDevice.TRANSPORT_LE;

        // Uses the ParcelUuid class loader so the nested parcelable can be unmarshalled.
        config.uuid = _parcel_.readParcelable(ParcelUuid.class.getClassLoader());
        config.transport = _parcel_.readInt();
        config.dataWriteType = _parcel_.readInt();

        return config;
    }

    @Override
    public final Object[] newArray(int _size_)
    {
        // Returns a typed SppConfig array of the requested size, with all entries null.
        return new SppConfig[_size_];
    }
}
