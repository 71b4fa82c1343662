/*
 * Rebuilds a FirmwareInfo from a Parcel by reading its fields in a fixed order: three ints, one
 * long, eleven ints, then three strings. The order has to match the writer's field for field,
 * because a Parcel carries no field names. newArray gives the Parcelable framework typed arrays.
 */
package diag.info;

import android.os.Parcel;
import android.os.Parcelable;

public final class DeviceInfoCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    FirmwareInfo info = new FirmwareInfo();
    
    info.category = 15;
    info.vendorId = parcel.readInt();
    info.productId = parcel.readInt();
    info.revision = parcel.readInt();
    

    // The long sits between the two int groups, so reading it as an int would shift every later
    // field.
    info.timestamp = parcel.readLong();
    
    info.stateCode = parcel.readInt();
    info.errorCode = parcel.readInt();
    info.category = parcel.readInt();
    info.retryCount = parcel.readInt();
    info.progress = parcel.readInt();
    info.totalSize = parcel.readInt();
    info.checksum = parcel.readInt();
    info.versionMajor = parcel.readInt();
    info.versionMinor = parcel.readInt();
    info.versionPatch = parcel.readInt();
    info.versionBuild = parcel.readInt();
    info.fileName = parcel.readString();
    info.filePath = parcel.readString();
    info.description = parcel.readString();
    
    return info;
  }
  
  @Override
  public final Object[] newArray(int size)
  {
    return new FirmwareInfo[size];
  }
}
