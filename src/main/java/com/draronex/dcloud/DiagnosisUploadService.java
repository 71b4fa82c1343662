package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.parameter.ReportDiagnosticEventParameter;

import app.download2.RequestConfigHolder;

/**
 * Reports exported diagnosis events to the log cloud; the reply data is true once stored.
 */
public final class DiagnosisUploadService extends BaseCloudService {

    public DiagnosisUploadService(String baseUrl) {
        super(baseUrl);
    }

    public final StateResult uploadDiagnosticEvent(ReportDiagnosticEventParameter parameter) {
        try {
            String response = RequestConfigHolder.requestConfig.postDiagnosticEvent(buildUrl("diagevent/report"), parameter);
            return parseStateResult(response, new TypeReference<StateResult<Boolean>>() {});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
