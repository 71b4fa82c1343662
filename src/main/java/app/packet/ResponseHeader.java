package app.packet;

import java.util.ArrayList;
import java.util.List;

import app.firmware.SubFileInfo;
import image.FirmwareImage;

/**
 * The parsed header of a firmware bin: either sub-files for the primary and secondary bank (mode
 * 1 picks the primary list) or the plain images, with the IC type and the version value.
 */
public final class ResponseHeader {
    public boolean hasSubFiles;
    public int mode;
    public int icType;
    public long rawValue;
    public List<SubFileInfo> primarySubFiles = new ArrayList<>();
    public List<SubFileInfo> secondarySubFiles = new ArrayList<>();
    public ArrayList<FirmwareImage> images = new ArrayList<>();
}
