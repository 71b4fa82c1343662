/*
 * Holds a result code and message, with the code defaulting to -1 when unset. fastjson also reads
 * the two fields from "errorCode" and "errorDesc" keys, and toString writes the object back out as
 * JSON.
 */
package com.draronex.dcloud.oem.fca.model;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class FCABaseResult {

    @JSONField(alternateNames = "errorCode")
    public int code = -1;

    @JSONField(alternateNames = "errorDesc")
    public String message;

    public FCABaseResult() {

    }

    public FCABaseResult(int code) {
        this.code = code;
    }

    public FCABaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    @NonNull
    public String toString() {
        return JSON.toJSONString(this);
    }
}
