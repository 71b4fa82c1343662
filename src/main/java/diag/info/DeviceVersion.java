package diag.info;

import R.VersionInfo;

/**
 * A version read from a device or an image, with what it belongs to (IC type, sub type, bin id)
 * and the format its raw value was decoded with. status is 1 once a value was decoded.
 */
public final class DeviceVersion extends VersionInfo {
    public int protocolVersion;
    public int icType;
    public int subType;
    public int binId;
    public int mode;
    public int formatCode;
    public String formatName = "";
    public String label = "";
    public int status;
}
