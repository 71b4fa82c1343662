/*
 * Restores a DeviceVersion from a Parcel, reading four ints, one long, seven ints and three
 * strings in that order, which must mirror the writer. No decoding is redone, so formatCode and
 * the version parts come back exactly as they were stored, not through InfoBuilder.
 */
package diag.info;

import android.os.Parcel;
import android.os.Parcelable;

public final class InfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        DeviceVersion version = new DeviceVersion();
        version.status = 0;
        version.protocolVersion = parcel.readInt();
        version.icType = parcel.readInt();
        version.subType = parcel.readInt();
        version.binId = parcel.readInt();
        version.rawValue = parcel.readLong();
        version.mode = parcel.readInt();
        version.formatCode = parcel.readInt();
        version.major = parcel.readInt();
        version.minor = parcel.readInt();
        version.patch = parcel.readInt();
        version.build = parcel.readInt();
        // status is read after the four version parts, so it must be written in this same
        // position.
        version.status = parcel.readInt();
        version.versionName = parcel.readString();
        version.formatName = parcel.readString();
        version.label = parcel.readString();
        return version;
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceVersion[size];
    }
}
