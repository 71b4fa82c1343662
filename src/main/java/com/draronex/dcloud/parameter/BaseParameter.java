package com.draronex.dcloud.parameter;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Base of the cloud request parameters: a parameter is sent as its JSON text.
 */
public class BaseParameter implements Serializable {

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
