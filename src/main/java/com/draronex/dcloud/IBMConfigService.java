package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.SecureCloudClient;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;

/**
 * IBM configuration calls routed through the cloud auth service.
 */
public final class IBMConfigService extends SecureCloudClient {
    public NetPadCloudAuthService authService;

    /**
     * Calls "/diagsourcebind/idm" on the "draronex.net.wx_diesel" service.
     */
    public final OperatingResult queryIbmConfig(CallServiceParameter parameter) {
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/diagsourcebind/idm";
        parameter.ServiceName = "draronex.net.wx_diesel";
        NetPadCloudAuthService netPadCloudAuthService = this.authService;
        return netPadCloudAuthService.callServiceWithRef(parameter,
                new TypeReference<OperatingResult<String>>() {});
    }

    public IBMConfigService(String serviceUrl) {
        super(serviceUrl);
    }
}
