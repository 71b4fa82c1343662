/*
 * Holds the BLE connection settings that ConfigBuilder produces and flattens them into an Android
 * Parcel so they can be passed between components. writeToParcel fixes the field order and
 * encoding, and the reader behind CREATOR must mirror them exactly. toString gives a multi-line
 * dump for logs.
 */
package app.ble;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public final class GattConfig implements Parcelable {
    public static final Creator<GattConfig> CREATOR = new ConfigCreator();
    public boolean refreshCache;
    public boolean characteristicCacheValue;
    public int cacheMode;
    public ParcelUuid otaService;
    public ParcelUuid dfuService;
    public ParcelUuid dfuData;
    public ParcelUuid dfuControlPoint;
    public boolean ignoreWriteResult;
    public int protocolVersion;

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        return "GattConfig {\n" + "\trefreshCache=" + refreshCache + ",characteristicCacheValue=" + characteristicCacheValue + ",ignoreWriteResult=" + ignoreWriteResult + "\n" +
                "\tOtaService=" + otaService + "\n" +
                "\tDfuService=" + dfuService + "\n" +
                "\tDfuData==" + dfuData + "\n" +
                "\tDfuControlPoint=" + dfuControlPoint + "\n" +
                '}';
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each boolean goes out as a single byte, 1 for true and 0 for false. Fields are written
        // in a fixed order, so adding or reordering one changes the layout that any reader must
        // decode.
        parcel.writeByte((byte) (refreshCache ? 1 : 0));
        parcel.writeByte((byte) (characteristicCacheValue ? 1 : 0));
        parcel.writeInt(cacheMode);
        parcel.writeParcelable(otaService, flags);
        parcel.writeParcelable(dfuService, flags);
        parcel.writeParcelable(dfuData, flags);
        parcel.writeParcelable(dfuControlPoint, flags);
        parcel.writeByte((byte) (ignoreWriteResult ? 1 : 0));
        parcel.writeInt(protocolVersion);
    }
}
