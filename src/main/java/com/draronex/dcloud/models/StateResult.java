/*
 * Holds a server reply as an int code, a message and a typed payload; code 0 means success.
 * fastjson also fills each field from the alternate key names listed on it. toOperatingResult
 * copies the reply into an OperatingResult.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 返回正常的 Code是 0
 */
public class StateResult<TResult> implements Serializable {
    @JSONField(alternateNames = {"ErrorCode", "Code"})
    public int code;
    @JSONField(alternateNames = {"Message"})
    public String msg;
    @JSONField(alternateNames = {"Result", "Body"})
    public TResult data;

    public StateResult() {
    }

    /**
     * Kept out of JSON so the check is not written or read as a key.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isSuccess() {
        return code == 0;
    }

    /**
     * 转换成最基本的响应结构体
     */
    public OperatingResult toOperatingResult () {
        return toOperatingResult(code);
    }

    public StateResult(int code) {
        this.code = code;
    }

    /**
     * 转换成最基本的响应结构体
     */
    public OperatingResult toOperatingResult(int code) {
        // The given code replaces this.code in the copy, while msg and data are carried over as
        // they are.
        final OperatingResult result = new OperatingResult();
        result.ErrorCode = code;
        result.Message = msg;
        result.Result = data;
        return result;
    }
}
