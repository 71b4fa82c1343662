/*
 * Holds the firmware versions, type, name and local firmware path of a VCI device, and formats
 * them as one line of text.
 */
package com.draronex.appcore.vci;

import R.StringHelper;

/**
 * VCI设备信息
 */
public class VCIInformation
{

    /**
     * 固件原始版本号
     */
    public int	localFwVersion;
    public int	vciFwVersion;
    /**
     * VCI设备类型
     */
    public byte	vciType;
    /**
     * VCI名称
     */
    public String vciName;
    /**
     * 固件路径
     */
    public String	vciLocalFilePath;

    /**
     * The file path and the closing quote and brace are joined through StringHelper before being
     * added to the rest of the line.
     */
    @Override
    public String toString()
    {
        return "{localFwVersion=" + localFwVersion + ", vciFwVersion=" + vciFwVersion
                + ", vciType=" + (int) vciType
                + ", vciName='" + vciName + '\''
                + ", vciLocalFilePath='" + StringHelper.appendStringString(new StringBuilder(), vciLocalFilePath, "'}")
                ;
    }
}
