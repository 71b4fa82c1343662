package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.StateResult;

import java.util.List;

/**
 * Diagnostic configuration of the device on the pad cloud: the software to hide or delete and the
 * client configuration.
 */
public final class DiagConfigService extends NetPadCloudAuthService {

    public DiagConfigService(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Calls "/diagconfig/oper" on the "draronex.net.diag_config" service.
     */
    public final OperatingResult getConfigOper(CallServiceParameter parameter) {
        parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        parameter.Invoke = "/diagconfig/oper";
        parameter.ServiceName = "draronex.net.diag_config";
        return callServiceWithRef(parameter, new TypeReference<OperatingResult<StateResult<List<DiagConfigModel>>>>() {});
    }

    public final OperatingResult getClientConfig() {
        return invoke("GetClientConfig", new PadCloudWebServiceParameter(), new TypeReference<OperatingResult<ClientConfig>>() {}, 0, 0);
    }
}
