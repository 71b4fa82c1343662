/*
 * Rebuilds PacketStats objects from a Parcel for Android's Parcelable machinery.
 */
package app.packet;

import android.os.Parcel;
import android.os.Parcelable;

public final class PacketStatsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        PacketStats stats = new PacketStats();
        // These reads must follow writeToParcel's order exactly, or values end up in the wrong
        // fields.
        stats.packetSize = parcel.readLong();
        stats.baseTime = parcel.readLong();
        stats.deltaTime = parcel.readLong();
        stats.speed = parcel.readFloat();
        stats.realSpeed = parcel.readFloat();
        return stats;
    }

    @Override
    public final Object[] newArray(int size) { return new PacketStats[size]; }
}
