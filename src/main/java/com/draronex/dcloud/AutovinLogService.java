/*
 * Posts an autovin log entry through the inherited callServiceWithRef and types the reply as an
 * OperatingResult wrapping a StateResult.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;

public final class AutovinLogService extends NetPadCloudAuthService {
    public AutovinLogService(String baseUrl) {
        super(baseUrl);
    }

    public final OperatingResult addAutovinLog(CallServiceParameter parameter) {
        // The caller's parameter is changed in place, because these three routing fields overwrite
        // whatever it already held.
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/autovin_log/add";
        parameter.ServiceName = "draronex.net.autovin";
        return this.callServiceWithRef(parameter, new TypeReference<OperatingResult<StateResult>>() {});
    }
}
