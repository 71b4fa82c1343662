/*
 * Field set for a tablet activation request; the constructor presets CountryCode from the device
 * channel name and leaves every other field for the caller.
 */
package com.draronex.dcloud.models;

import com.draronex.diagnostic.framework.DeviceCompat;

import java.io.Serializable;

/** 平板激活参数 */
public class ActivateParameter extends PadCloudWebServiceParameter implements Serializable
{
    public String SerialNo;
    public String ThirdCode;
    public String NickName;
    public String AccountName;
    public String Password;
    public String ProductID;
    public String ActivateCode;
    public String Phone;
    public String Station, StationName;
    public String CountryCode;

    public ActivateParameter()
    {
        // When no channel is available, CountryCode stays null.
        if (DeviceCompat.getChannel() != null)
            CountryCode = DeviceCompat.getChannel().name;
    }
}
