/*
 * Generic response envelope read by fastjson, made of an error code, a message and a typed Result.
 * Each of the three accepts alternate JSON key names.
 */
package com.draronex.dcloud.models;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/** Web Service 结果对象*/
public class OperatingResult<T> implements Serializable
{
    /**
     * Incoming JSON may name this code or Code as well as ErrorCode.
     */
    @JSONField(alternateNames = {"code","Code"})
    public int ErrorCode;

    @JSONField(alternateNames = "msg")
    public String Message;

    /** 结果内容*/
    @JSONField(alternateNames = {"data", "Body"})
    public T Result;

    /**
     * Only zero means success; any other value, negatives included, is a failure.
     */
    public boolean isSuccess() {
        return ErrorCode == 0;
    }

    public OperatingResult()
    {

    }
    public OperatingResult(int iErrorCode)
    {
        this.ErrorCode = iErrorCode;
    }

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
