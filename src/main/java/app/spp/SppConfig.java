/*
 * Parcelable Bluetooth SPP settings: a service UUID, a transport mode and a data write type.
 * writeToParcel emits them in the same order that SppConfigCreator reads them, so the two classes
 * must change together.
 */
package app.spp;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.Locale;

public final class SppConfig implements Parcelable
{
    public static final Parcelable.Creator<SppConfig> CREATOR = new SppConfigCreator();

    /**
    * 服务UUID
    */
    public ParcelUuid uuid;

    /**
    * 传输模式
    */
    public int transport;

    /**
    * 数据发送方式
    */
    public int dataWriteType;

    @Override
    public String toString()
    {
        String s_tostring = String.format(Locale.US, "%s" + "uuid=%s,transport=%d,dataWriteType=%d" + "\n", "\t", uuid, transport, dataWriteType);

        // Produces, for example, "SppConfig {\n\tuuid=…,transport=2,dataWriteType=1\n}". Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%s {" + "\n" + "%s" + "}", "SppConfig", s_tostring);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel _parcel_, int _flags_)
    {
        // The write order uuid, transport, dataWriteType must match the read order in
        // SppConfigCreator.createFromParcel.
        _parcel_.writeParcelable(uuid, _flags_);
        _parcel_.writeInt(transport);
        _parcel_.writeInt(dataWriteType);
    }
}
