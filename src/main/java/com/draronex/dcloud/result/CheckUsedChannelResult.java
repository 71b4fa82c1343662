package com.draronex.dcloud.result;

import java.io.Serializable;

/**
 * Whether the device has to move to another channel (region), and which.
 */
public class CheckUsedChannelResult implements Serializable {

    public boolean NeedChange;
    public String TargetChannelName;

    public boolean isNeedChange() {
        return NeedChange;
    }

    public String getTargetChannelName() {
        return TargetChannelName;
    }
}
