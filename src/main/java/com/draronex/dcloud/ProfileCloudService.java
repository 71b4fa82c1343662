/*
 * Requests the latest profile for a code by posting it under the key code to profile/latestres
 * through the inherited requestService, typed as a StateResult carrying a String.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import java.util.HashMap;

/**
 * 最新配置
 */
public final class ProfileCloudService extends BaseCloudService {
    public ProfileCloudService(String baseUrl){
        super(baseUrl) ;
    }
    public final StateResult getLatestProfile(String code) {
        HashMap params = new HashMap() ;
        params.put("code", code);
        return requestService("profile/latestres", params, new TypeReference<StateResult<String>>() {});
    }


}
