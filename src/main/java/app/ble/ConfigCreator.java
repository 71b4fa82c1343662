package app.ble;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

/**
 * Rebuilds a GattConfig in the order GattConfig.writeToParcel writes it.
 */
public final class ConfigCreator implements Parcelable.Creator<GattConfig> {
    @Override
    public GattConfig createFromParcel(Parcel parcel) {
        GattConfig config = new GattConfig();
        config.refreshCache = parcel.readByte() != 0;
        config.characteristicCacheValue = parcel.readByte() != 0;
        config.cacheMode = parcel.readInt();
        config.otaService = parcel.readParcelable(ParcelUuid.class.getClassLoader());
        config.dfuService = parcel.readParcelable(ParcelUuid.class.getClassLoader());
        config.dfuData = parcel.readParcelable(ParcelUuid.class.getClassLoader());
        config.dfuControlPoint = parcel.readParcelable(ParcelUuid.class.getClassLoader());
        config.ignoreWriteResult = parcel.readByte() != 0;
        config.protocolVersion = parcel.readInt();
        return config;
    }

    @Override
    public GattConfig[] newArray(int size) {
        return new GattConfig[size];
    }
}
