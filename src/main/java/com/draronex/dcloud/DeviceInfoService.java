/*
 * Fetches device information through the inherited invoke, naming the GetDeviceInfo operation and
 * typing the reply as an OperatingResult holding a UIResult; the two trailing zeros go to invoke
 * as given.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.SecureCloudClient;
import com.draronex.dcloud.models.GetUIInfoParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UIResult;

public final class DeviceInfoService extends SecureCloudClient {
    public DeviceInfoService(String url) {
        super(url);
    }

    public final OperatingResult getDeviceInfo(GetUIInfoParameter parameter) {
        return this.invoke("GetDeviceInfo", parameter,
                new TypeReference<OperatingResult<UIResult>>() {}, 0, 0);
    }
}
