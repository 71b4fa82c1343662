/*
 * Identifies this device to the cloud with its serial number, a hardware id chosen by device mode,
 * and a channel name that is serialized under the JSON key "CountryCode".
 */
package com.draronex.dcloud.parameter;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

public class UsedChannelBizParameter extends BaseParameter {
    public UsedChannelBizParameter(){
        this("");
    }


    public UsedChannelBizParameter(String channelName){
        final int mode=DeviceCompat.getDeviceMode(AppContextProvider.getContext());
        // Device mode 3 uses the device id as the hardware id; every other mode uses the MAC
        // address.
        if(mode==3){
            HwId=DeviceCompat.getDeviceId(AppContextProvider.getContext());
        }else{
            HwId=DeviceCompat.getMacAddress();
        }

        // A null or empty name falls back to the channel name reported by DeviceCompat.
        ChannelName= TextUtils.isEmpty(channelName)?DeviceCompat.getChannel().name:channelName;
    }

    /**
     * Field initializers run before the constructor body, so SerialNo is filled for both
     * constructors.
     */
    public String SerialNo=DeviceCompat.getSerialNo(AppContextProvider.getContext());
    public String HwId;

    @JSONField(name = "CountryCode")
    public String ChannelName;
}
