/*
 * Holds timing and speed figures for one packet and carries them across Android process boundaries
 * as a Parcel, which PacketStatsCreator rebuilds by reading the fields back in the order
 * writeToParcel writes them.
 */
package app.packet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class PacketStats implements Parcelable {
    public static final Parcelable.Creator<PacketStats> CREATOR = new PacketStatsCreator();

    public long baseTime;
    public long deltaTime;
    public float speed;
    public float realSpeed;
    public long packetSize;

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final String toString() {
        return String.format(Locale.US,
                "packetSize=%d, deltaTime=%d ms, speed=%f, realSpeed=%f",
                packetSize, deltaTime, speed, realSpeed);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The write order is packetSize, baseTime, deltaTime, speed, realSpeed, and
        // PacketStatsCreator depends on exactly that order.
        parcel.writeLong(packetSize);
        parcel.writeLong(baseTime);
        parcel.writeLong(deltaTime);
        parcel.writeFloat(speed);
        parcel.writeFloat(realSpeed);
    }
}
