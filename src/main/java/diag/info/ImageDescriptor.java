/*
 * Turns a descriptor of one device image into a FirmwareInfo with a decoded version. buildVersion
 * first lets an attached DeviceConfig override the descriptor's own fields. It then picks a format
 * code from the device type, sub-type and IC type, using FormatLookup either as the source of the
 * code or only for its config. Finally it splits rawValue into major, minor, patch and build by
 * that format code. Device types 20, 21 and 22 use a decoding table that ignores subType; all
 * other device types use one where a non-positive subType gives a plain number.
 */
package diag.info;

import app.packet.DeviceConfig;

import log.Logger2;
import lookup.FormatLookup;
import R.StringHelper;

public final class ImageDescriptor
{
  public String label = "";
  public int deviceType;
  public int subType = 0;
  public int icType;
  public int imageId;
  /**
   * The default of 15 makes the last argument of createWithVersion false, because that argument is
   * flags != 15.
   */
  public int options = 15;
  public int auxValue1;
  public int auxValue2;

  /**
   * Equals the "no version" value tested in buildVersion, so a descriptor whose rawValue is never
   * set gets zeroed version fields and empty text.
   */
  public long rawValue = 0xFFFFFFFFL;
  public int procLevel = 0x00;
  /**
   * When non-null, its device type, sub-type, IC type, options and forced flag replace this
   * object's fields at the start of buildVersion.
   */
  public DeviceConfig config;
  public boolean forced;

  public ImageDescriptor()
  {
  }

  /**
   * Each call creates a new FirmwareInfo, but it also writes the config values back into this
   * descriptor, so they persist after the call.
   */
  public final FirmwareInfo buildVersion()
  {
    if (this.config != null) {
      this.deviceType = this.config.deviceType;
      this.subType = this.config.subType;
      this.icType = this.config.icType;
      this.options = this.config.getOptions();
      this.forced = this.config.forced;
    }

    int deviceType = this.deviceType;
    int subType = this.subType;
    int icType = this.icType;
    long rawValue = this.rawValue;
    int procLevel = this.procLevel;
    int imageId = this.imageId;
    int flags = this.options;
    int auxValue1 = this.auxValue1;
    int auxValue2 = this.auxValue2;
    String valueString = this.label;
    boolean forced = this.forced;

    FirmwareInfo firmwareInfo = new FirmwareInfo();
    firmwareInfo.deviceType = deviceType;
    firmwareInfo.subType = subType;
    firmwareInfo.icType = icType;
    firmwareInfo.rawVersion = rawValue;
    firmwareInfo.procLevel = procLevel;
    firmwareInfo.imageId = imageId;
    firmwareInfo.options = flags;
    firmwareInfo.auxValue1 = auxValue1;
    firmwareInfo.auxValue2 = auxValue2;
    firmwareInfo.label = valueString;
    FormatLookup lookup;

    // IC types 14 and 15 are checked before any device type, so they always take this path; if the
    // lookup fails, formatCode keeps FirmwareInfo's initial value and the message below is logged.
    if ((icType == 14) || (icType == 15))
    {
      lookup = FormatLookup.findByImage(icType, imageId);
      if (lookup != null) {
        firmwareInfo.formatCode = lookup.formatCode;
      }
    }
    else if (deviceType == 20)
    {
      firmwareInfo.formatCode = FirmwareInfo.createWithVersion(firmwareInfo.icType, deviceType, subType, imageId, flags != 15);
      lookup = FormatLookup.findByTypeAndImage(firmwareInfo.icType, imageId, procLevel);
    }
    else if (deviceType == 22)
    {
      firmwareInfo.formatCode = FirmwareInfo.createWithVersion(firmwareInfo.icType, deviceType, subType, imageId, flags != 15);
      lookup = FormatLookup.findByTypeAndImage(firmwareInfo.icType, imageId, procLevel);
    }
    else if (deviceType == 16)
    {
      // For device type 16, sub-types 3 and up use the image-specific code and lookup; for
      // example, subType 2 falls to createForVariant and findByType.
      if (subType >= 3) {
        firmwareInfo.formatCode = FirmwareInfo.createWithVersion(firmwareInfo.icType, deviceType, subType, imageId, flags != 15);
        lookup = FormatLookup.findByTypeAndImage(firmwareInfo.icType, imageId, procLevel);
      } else {
        firmwareInfo.formatCode = FirmwareInfo.createForVariant(icType, procLevel);
        lookup = FormatLookup.findByType(firmwareInfo.icType, procLevel);
      }
    }
    else if (deviceType == 17)
    {
      // Device type 17 applies the same split, but with a threshold of 6.
      if (subType >= 6) {
        firmwareInfo.formatCode = FirmwareInfo.createWithVersion(firmwareInfo.icType, deviceType, subType, imageId, flags != 15);
        lookup = FormatLookup.findByTypeAndImage(firmwareInfo.icType, imageId, procLevel);
      } else {
        firmwareInfo.formatCode = FirmwareInfo.createForVariant(icType, procLevel);
        lookup = FormatLookup.findByType(firmwareInfo.icType, procLevel);
      }
    }
    else if (deviceType == 18)
    {
      // IC type 16 on device type 18 takes its format code straight from the lookup. When the
      // lookup fails, the message is logged here and again at the common check below, because
      // lookup is still null there.
      if (icType == 16) {
        lookup = FormatLookup.findByType(icType, procLevel);
        if (lookup != null) {
          firmwareInfo.formatCode = lookup.formatCode;
        } else {
          Logger2.info(String.format("icType=0x%02X, imageId=0x%04X not supported", new Object[] { Integer.valueOf(firmwareInfo.icType), Integer.valueOf(imageId) }));
        }
      } else {
        firmwareInfo.formatCode = FirmwareInfo.createForVariant(icType, procLevel);
        lookup = FormatLookup.findByType(firmwareInfo.icType, procLevel);
      }
    }
    else
    {
      firmwareInfo.formatCode = FirmwareInfo.createForVariant(icType, procLevel);
      lookup = FormatLookup.findByType(firmwareInfo.icType, procLevel);
    }

    // Only a successful lookup supplies FirmwareInfo.config; a failure just logs, and decoding
    // still goes ahead with whatever format code was set.
    if (lookup != null)
    {
      Logger2.assertLog(lookup.toString());
      firmwareInfo.config = lookup.config;
    }
    else
    {
      Logger2.info(String.format("icType=0x%02X, imageId=0x%04X not supported", new Object[] { Integer.valueOf(firmwareInfo.icType), Integer.valueOf(imageId) }));
    }

    // Applied after the lookup, so the lookup's config is kept while the format code is replaced.
    // Only the device-type 20–22 table has a case for 518; other device types reach
    // setDefaultVersion(518).
    if (forced)
    {
      firmwareInfo.formatCode = 518;
    }
    long ver = firmwareInfo.rawVersion;
    // Both the 32-bit all-ones value and -1L count as "no version", and the options are also
    // cleared to 0.
    if ((4294967295L == ver) || (-1L == ver))
    {
      firmwareInfo.options = 0;
      firmwareInfo.versionText = "";
      firmwareInfo.build = 0;
      firmwareInfo.patch = 0;
      firmwareInfo.minor = 0;
      firmwareInfo.major = 0;
    } else if ((deviceType != 20) && (deviceType != 21) && (deviceType != 22))
    {
      // bool is true only for a positive subType and is passed to the plain and binary setters.
      boolean bool;
      if (subType <= 0) {
        bool = false;
      } else {
        bool = true;
      }
      int t = firmwareInfo.formatCode;
      if (t == 1)
      {
        firmwareInfo.setPlainVersion(bool);
      }
      else if (t == 2)
      {
        if (subType <= 0)
        {
          // The whole raw value becomes major, and the int cast drops any bits above 32. The text
          // is the full long in decimal, so rawValue 300 gives major 300 and "300".
          firmwareInfo.major = ((int)rawValue);
          firmwareInfo.minor = 0;
          firmwareInfo.patch = 0;
          firmwareInfo.build = 0;
          firmwareInfo.versionText = String.valueOf(rawValue);
        }
        else
        {
          // One byte per field, from most to least significant. 0x01020304 gives 1, 2, 3, 4,
          // joined with the "." separators passed to the helpers.
          firmwareInfo.major = ((int)(rawValue >> 24 & 0xFF));
          firmwareInfo.minor = ((int)(rawValue >> 16 & 0xFF));
          firmwareInfo.patch = ((int)(rawValue >> 8 & 0xFF));
          firmwareInfo.build = ((int)(rawValue & 0xFF));

          firmwareInfo.versionText =
              StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                  firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
        }
      }
      else if (t == 3)
      {
        firmwareInfo.setBinaryVersion(bool);
      }
      else if (t == 5)
      {
        if (subType <= 0)
        {
          firmwareInfo.major = ((int)rawValue);
          firmwareInfo.minor = 0;
          firmwareInfo.patch = 0;
          firmwareInfo.build = 0;
          firmwareInfo.versionText = String.valueOf(rawValue);
        }
        else
        {
          // Packed bit fields: 4 bits of major at bit 0, 8 bits of minor at bit 4, 9 bits of patch
          // at bit 12 and 11 bits of build at bit 21. 0x00201025 gives 5, 2, 1, 1.
          firmwareInfo.major = ((int)(rawValue & 0xF));
          firmwareInfo.minor = ((int)(rawValue >> 4 & 0xFF));
          firmwareInfo.patch = ((int)(rawValue >> 12 & 0x1FF));
          firmwareInfo.build = ((int)(rawValue >> 21 & 0x7FF));
          firmwareInfo.versionText =
              StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                  firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
        }
      }
      else if (t == 515)
      {
        if (subType <= 0)
        {
          firmwareInfo.major = ((int)rawValue);
          firmwareInfo.minor = 0;
          firmwareInfo.patch = 0;
          firmwareInfo.build = 0;
          firmwareInfo.versionText = String.valueOf(rawValue);
        }
        else
        {
          // Same byte layout as format 2.
          firmwareInfo.major = ((int)(rawValue >> 24 & 0xFF));
          firmwareInfo.minor = ((int)(rawValue >> 16 & 0xFF));
          firmwareInfo.patch = ((int)(rawValue >> 8 & 0xFF));
          firmwareInfo.build = ((int)(rawValue & 0xFF));

          firmwareInfo.versionText =
              StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                  firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
        }
      }
      else if (t == 4)
      {
        // Formats 4 and 7 ignore subType and always give a plain number.
        firmwareInfo.major = ((int)rawValue);
        firmwareInfo.minor = 0;
        firmwareInfo.patch = 0;
        firmwareInfo.build = 0;
        firmwareInfo.versionText = String.valueOf(rawValue);
      }
      else if (t == 7)
      {
        firmwareInfo.major = ((int)rawValue);
        firmwareInfo.minor = 0;
        firmwareInfo.patch = 0;
        firmwareInfo.build = 0;
        firmwareInfo.versionText = String.valueOf(rawValue);
      }
      else if (t == 514)
      {
        if (subType <= 0)
        {
          firmwareInfo.major = ((int)rawValue);
          firmwareInfo.minor = 0;
          firmwareInfo.patch = 0;
          firmwareInfo.build = 0;
          firmwareInfo.versionText = String.valueOf(rawValue);
        }
        else
        {
          // The byte order is swapped: major is bits 8–15, minor bits 0–7, patch bits 24–31 and
          // build bits 16–23. 0x03040102 gives 1, 2, 3, 4.
          firmwareInfo.major = ((int)(rawValue >> 8 & 0xFF));
          firmwareInfo.minor = ((int)(rawValue & 0xFF));
          firmwareInfo.patch = ((int)(rawValue >> 24 & 0xFF));
          firmwareInfo.build = ((int)(rawValue >> 16 & 0xFF));

          firmwareInfo.versionText =
              StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                  firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
        }
      }
      else if (t == 516)
      {
        // Format 516 ignores subType and always splits into bytes.
        firmwareInfo.major = ((int)(rawValue >> 24 & 0xFF));
        firmwareInfo.minor = ((int)(rawValue >> 16 & 0xFF));
        firmwareInfo.patch = ((int)(rawValue >> 8 & 0xFF));
        firmwareInfo.build = ((int)(rawValue & 0xFF));
        firmwareInfo.versionText =
            StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
      }
      else
      {
        // Every other code, including 518 here, is decoded by setDefaultVersion with that code.
        firmwareInfo.setDefaultVersion(t);
      }
    } else {
      // For device types 20, 21 and 22 the same formats always use their packed form, whatever the
      // subType, and 518 gets its own 64-bit layout.
      int t = firmwareInfo.formatCode;
      if (t == 518)
      {
        // Major is the top byte and minor the next byte; patch is 16 bits at bit 32. Build is the
        // low 32 bits, which the int cast can make negative when bit 31 is set. 0x0102000300000004
        // gives 1, 2, 3, 4.
        firmwareInfo.major = ((int)(rawValue >> 56 & 0xFF));
        firmwareInfo.minor = ((int)(rawValue >> 48 & 0xFF));
        firmwareInfo.patch = ((int)(rawValue >> 32 & 0xFFFF));
        firmwareInfo.build = ((int)(rawValue & 0xFFFFFFFF));
        firmwareInfo.versionText =
            StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
      }
      else if (t == 1)
      {
        // Always true here, unlike the subType-based flag in the other table.
        firmwareInfo.setPlainVersion(true);
      }
      else if (t == 2)
      {
        firmwareInfo.major = ((int)(rawValue >> 24 & 0xFF));
        firmwareInfo.minor = ((int)(rawValue >> 16 & 0xFF));
        firmwareInfo.patch = ((int)(rawValue >> 8 & 0xFF));
        firmwareInfo.build = ((int)(rawValue & 0xFF));
        firmwareInfo.versionText =
            StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
      }
      else if (t == 3)
      {
        firmwareInfo.setBinaryVersion(true);
      }
      else if (t == 5)
      {
        firmwareInfo.major = ((int)(rawValue & 0xF));
        firmwareInfo.minor = ((int)(rawValue >> 4 & 0xFF));
        firmwareInfo.patch = ((int)(rawValue >> 12 & 0x1FF));
        firmwareInfo.build = ((int)(rawValue >> 21 & 0x7FF));
        firmwareInfo.versionText =
            StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
      }
      else if (t == 515)
      {
        firmwareInfo.major = ((int)(rawValue >> 24 & 0xFF));
        firmwareInfo.minor = ((int)(rawValue >> 16 & 0xFF));
        firmwareInfo.patch = ((int)(rawValue >> 8 & 0xFF));
        firmwareInfo.build = ((int)(rawValue & 0xFF));
        firmwareInfo.versionText =
            StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
      }
      else if (t == 4)
      {
        firmwareInfo.major = ((int)rawValue);
        firmwareInfo.minor = 0;
        firmwareInfo.patch = 0;
        firmwareInfo.build = 0;
        firmwareInfo.versionText = String.valueOf(rawValue);
      }
      else if (t == 7)
      {
        firmwareInfo.major = ((int)rawValue);
        firmwareInfo.minor = 0;
        firmwareInfo.patch = 0;
        firmwareInfo.build = 0;
        firmwareInfo.versionText = String.valueOf(rawValue);
      }
      else if (t == 514)
      {
        firmwareInfo.major = ((int)(rawValue >> 8 & 0xFF));
        firmwareInfo.minor = ((int)(rawValue & 0xFF));
        firmwareInfo.patch = ((int)(rawValue >> 24 & 0xFF));
        firmwareInfo.build = ((int)(rawValue >> 16 & 0xFF));

        firmwareInfo.versionText =
            StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
      } else if (t == 516)
      {
        firmwareInfo.major = ((int)(rawValue >> 24 & 0xFF));
        firmwareInfo.minor = ((int)(rawValue >> 16 & 0xFF));
        firmwareInfo.patch = ((int)(rawValue >> 8 & 0xFF));
        firmwareInfo.build = ((int)(rawValue & 0xFF));
        firmwareInfo.versionText =
            StringHelper.appendStringInt(StringHelper.buildVersionString(firmwareInfo.major, ".",
                firmwareInfo.minor, ".", firmwareInfo.patch), ".", firmwareInfo.build);
      }
      else
      {
        firmwareInfo.setDefaultVersion(t);
      }
    }

    return firmwareInfo;
  }
}
