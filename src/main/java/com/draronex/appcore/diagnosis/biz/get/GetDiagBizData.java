/*
 * Looks up stored diagnosis business records. It requires a business key in body.children and
 * turns that map into a DiagBizDataModel by serializing it to JSON and parsing it back. It then
 * queries DiagBizRepo with the model's type, key and account flag and returns the result as a JSON
 * string.
 */
package com.draronex.appcore.diagnosis.biz.get;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.database.DiagBizDataModel;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import java.util.ArrayList;
import java.util.Map;

import storage.DiagBizRepo;

public class GetDiagBizData {
    public static final String onProcess(DiagnosisController dtm,CallAppServiceInput<Map<String, Object>> input) {
        if (CallAppServiceBiz.isInputValid(input.body.children,
                "business")) {
            String jsonChildren = JSON.toJSONString(input.body.children);
            // Starts empty, so a parse failure or a null model still returns "[]" rather than
            // null.
            ArrayList diags = new ArrayList<>();
            try {
                DiagBizDataModel model = JSON.parseObject(jsonChildren,
                        new TypeReference<DiagBizDataModel>() {
                        });
                if (model != null) {
                        diags = DiagBizRepo.service
                                .queryBizData(model.bizType, model.bizKey, model.isAccountData);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(CallAppServiceBiz.TAG, "FK.GET_DIAG_BIZ_DATA.Error: json parse error.");
            }
            return JSON.toJSONString(diags);
        } else {
            Log.e(CallAppServiceBiz.TAG, "FK.GET_DIAG_BIZ_DATA.Error: input invalid.");
        }
        // Null is returned only for invalid input, which lets the caller tell it apart from an
        // empty result.
        return null;
    }

}
