/*
 * Holds the region permission response as code, msg and data, together with its request form.
 * RequestParams renders the device ID and position either as form fields or as JSON, and AllowInfo
 * parses and prints the data part with fastjson.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/** 地区相关信息 */
public class AreaAllowInfoServiceResult implements Serializable {


    public int code;
    public String msg;
    public AllowInfo data;
    /**请求参数**/
    public static class RequestParams{
        /** 设备 ID */
        public String devid;
        /** 定位 */
        public String position;

        /**
         * 表单格式（非 json）
         */
        public String toFormString() {
            // A null field becomes an empty value, so both keys are always present. Example: devid
            // "D1" with no position gives devid=D1&position=.
            StringBuilder sb = new StringBuilder();
            sb.append("devid=").append(devid == null ? "" : devid);
            sb.append("&position=").append(position == null ? "" : position);
            return sb.toString();

        }

        /**
         * json格式
         */
        public String toJsonString() {
            // A null field becomes an empty string. Example: devid "D1" with no position gives
            // {"devid":"D1","position":""}.
            StringBuilder jsonSB = new StringBuilder();
            jsonSB.append("{\"devid\":\"").append(devid == null ? "" : devid);
            jsonSB.append("\",\"position\":\"").append(position == null ? "" : position);
            jsonSB.append("\"}");
            return jsonSB.toString();
        }
    }

    public static class AllowInfo {
        public boolean state;
        public String serverNow;
        /** 剩余使用次数 */
        public int usableTimes = 0;
        public String sno;

        /**
         * Returns null both for empty input and when fastjson throws, so callers get null, not an
         * exception.
         */
        public static AllowInfo fromJson(String string) {
            try {
                if (TextUtils.isEmpty(string)) {
                    return null;
                }
                return JSON.parseObject(string, AllowInfo.class);
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

        }

        @NonNull
        @Override
        public String toString() {
            // fastjson reads the public fields, so state, serverNow, usableTimes and sno all
            // appear.
            return JSON.toJSONString(this);
        }
    }

}
