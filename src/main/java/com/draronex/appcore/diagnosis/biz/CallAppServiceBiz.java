/*
 * Handles call-app-service requests. onProcess reads a UTF-8 JSON string from the reader and
 * parses it into a CallAppServiceInput. It routes the input first by its outer type (1 for set, 2
 * for get) and then by body.type to one handler class, and returns that handler's string. Only
 * version 1 input is handled; any other version, an unhandled type or an exception yields null.
 * isInputValid is the shared key check the handlers run on body.children before reading it.
 */
package com.draronex.appcore.diagnosis.biz;

import app.comm.channel.FilePacket;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisController;
import com.draronex.appcore.diagnosis.biz.get.GetDiagBizData;
import com.draronex.appcore.diagnosis.biz.get.GetEnvParameter;
import com.draronex.appcore.diagnosis.biz.get.GetSessionParameter;
import com.draronex.appcore.diagnosis.biz.set.SetDiagBizData;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.CollectionUtils;

import java.util.Map;

public class CallAppServiceBiz {
    public static final int CALL_APP_SERVICE = 14;
    public static final String TAG = "CALL_APP_SERVICE";
    /**
     * Codes for body.type; they are compared only inside the branch chosen by the outer type.
     */
    private static final int GET_SESSION_PARAMETER = 0;
    private static final int GET_ENV_PARAMETER = 1;
    private static final int GET_DIAG_BIZ_DATA = 2;
    private static final int WEB_BROWSING = 0;
    private static final int SET_DIAG_BIZ_DATA = 3;

    /**
     * Codes for the outer input.type; SERVICE_TYPE_SIMPLE_UI has no branch in onProcess, so such
     * input returns null.
     */
    private static final int SERVICE_TYPE_SET = 1;
    private static final int SERVICE_TYPE_GET = 2;
    private static final int SERVICE_TYPE_SIMPLE_UI = 3;

    /**
     * True only when the map is non-empty, at least one key is given and every key is present;
     * containsKey is checked, not the value, so {business: null} with key business passes.
     */
    public static boolean isInputValid(Map<String, Object> input, String... keys) {
        if (CollectionUtils.isEmptyMap(input) ||
                CollectionUtils.isEmptyObjectArray(keys)) {
            return false;
        } else {
            for (String key : keys) {
                if (!input.containsKey(key)) {
                    return false;/* Key不存在 */
                }
            }
            return true;
        }
    }

    public static String onProcess(DiagnosisController dtm, ByteReader reader, FilePacket filePacket) {
        try {
            // readBytes is called first and its return value is dropped; the JSON string is read
            // after it.
            reader.readBytes();
            String json = reader.readString("UTF-8");
            Log.d(TAG,"FK.CALL_APP_SERVICE.JSON: ".concat(json));
            CallAppServiceInput input = JSON.parseObject(json, CallAppServiceInput.class);
            // A null parse result or any version other than 1 ends the request with null.
            if(input== null || input.version!=1){
                return null;
            }else if(input.type == SERVICE_TYPE_SET){
                return onProcess4Set(dtm,input);
            }else if(input.type == SERVICE_TYPE_GET){
                return onProcess4Get(dtm,input);
            }
        } catch (Exception e) {
            Log.e(TAG,"FK.CALL_APP_SERVICE.Error: "+e.getMessage());
        }
        return null;
    }
    /**
     * Dispatches get requests on body.type 0, 1 or 2; a missing body or any other type returns
     * null.
     */
    private static String onProcess4Get(DiagnosisController dtm,CallAppServiceInput<Map<String, Object>> input) {
        if (input != null && input.body != null) {
            if (input.body.type == GET_SESSION_PARAMETER) {
                return GetSessionParameter.onProcess(dtm, input);
            } else if (input.body.type == GET_ENV_PARAMETER) {
                return GetEnvParameter.onProcess(dtm, input);
            } else if (input.body.type == GET_DIAG_BIZ_DATA) {
                return GetDiagBizData.onProcess(dtm, input);
            }
        }
        return null;
    }
    /**
     * Set requests also need non-null body.children, because SetDiagBizData validates and
     * serializes that map; only body.type 3 is handled.
     */
    private static String onProcess4Set(DiagnosisController dtm,CallAppServiceInput<Map<String, Object>> input){
        if (input != null && input.body != null) {
            if (input.body.children != null) {
                if (input.body.type == SET_DIAG_BIZ_DATA) {
                    return SetDiagBizData.onProcess(dtm,input);
                }
            }
        }
        return null;
    }
}
