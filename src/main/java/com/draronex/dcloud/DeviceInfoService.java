package com.draronex.dcloud;

import com.draronex.dcloud.base.SecureCloudClient;
import com.draronex.dcloud.models.GetUIInfoParameter;
import com.draronex.dcloud.models.OperatingResult;

public final class DeviceInfoService extends SecureCloudClient {
    public DeviceInfoService(String url) {
        super(url);
    }

    public final OperatingResult getDeviceInfo(GetUIInfoParameter parameter) {
        return this.invoke("GetDeviceInfo", parameter,
                new UIControlService$1(this), 0, 0);
    }
}
