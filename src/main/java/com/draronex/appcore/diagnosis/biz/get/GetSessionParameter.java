/*
 * Returns the current session id and user culture as a JSON object with keys sessionId and
 * cultureInfo, taken from the controller's AppCore when it is available.
 */
package com.draronex.appcore.diagnosis.biz.get;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import java.util.HashMap;
import java.util.Map;

public class GetSessionParameter {
    public static final String onProcess(DiagnosisController dtm,CallAppServiceInput<Map<String, Object>> input){
        // Empty strings are sent when the controller, its core, the package updater or the user
        // profile is missing.
        String sessionId = "";
        String cultureInfo = "";
        if(dtm != null && dtm.core != null){
            AppCore appCore = dtm.core;
            if(appCore.packageUpdater != null){
                sessionId = appCore.packageUpdater.getSessionId();
            }
            if(appCore.settings.state.productInfo.getUserProfile() != null){
                cultureInfo = appCore.settings.state.productInfo.getUserProfile().getCulture();
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sessionId", sessionId);
        result.put("cultureInfo", cultureInfo);
        String results = JSON.toJSONString(result);
        Log.d(CallAppServiceBiz.TAG, "FK.GET_SESSION_PARAMETER.JSON: " + results);
        return results;
    }
}
