/*
 * Fetches VCI version entries for this device. It posts the serial number and package suffix, both
 * read from DeviceCompat with the application context, to dev/vci. The reply is parsed into an
 * OperatingResult holding a list of VCIVersionResult.BinsInfo.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.util.HashMap;
import java.util.List;

import app.download2.HttpRequestBuilder;
import app.download2.TimeoutOption;

public final class VciCheckService extends BaseCloudService {
    public VciCheckService(String baseUrl) {
        super(baseUrl);
    }

    public final OperatingResult getVciVersions() {
        try {
            OperatingResult cloudResult = null;
            HashMap parameters = new HashMap() ;
            parameters.put("sno", DeviceCompat.getSerialNo(AppContextProvider.getContext()));
            parameters.put("model", DeviceCompat.getPackageSuffix(AppContextProvider.getContext()));

            // Uses the TimeoutOption.T5S setting instead of the builder's default and posts the
            // map as form parameters.
            HttpRequestBuilder requestBuilder = new HttpRequestBuilder(TimeoutOption.T5S) ;
            requestBuilder.url = this.buildUrl("dev/vci");
            requestBuilder.addParams(parameters);
            requestBuilder.buildPostRequest(false);
            String result = requestBuilder.executeAsString();

            // An empty reply and any exception during the request or parsing both return null, so
            // callers cannot tell them apart.
            if (TextUtils.isEmpty(result)) {
                return null;
            }

            TypeReference<OperatingResult<List<VCIVersionResult.BinsInfo>>> typeReference = new TypeReference<OperatingResult<List<VCIVersionResult.BinsInfo>>>() {};
            if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(result)) {
                cloudResult = JSON.parseObject(result, typeReference);
            }
            return cloudResult;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
