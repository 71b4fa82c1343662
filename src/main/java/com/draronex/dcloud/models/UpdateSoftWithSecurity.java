/*
 * Holds a software package record with nullable boxed fields: ids, product serial, version, dates,
 * descriptions, file name and path. It serializes itself to JSON through JsonHelper, either in
 * full or, with toShortString, with only six fields. The private checkParam overloads turn a
 * possibly null value into a literal with a default.
 */
package com.draronex.dcloud.models;

import R.StringHelper;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.json.JsonHelper;

public class UpdateSoftWithSecurity implements Serializable {
    public Integer CID;
    public Integer SNID;
    public Integer CCID;
    public String ProductSN;
    public String ProKeyword;
    public Date AddTime;
    public String Version;
    public Integer TypeId;
    public String LanguageCode;
    public String[] Desc;
    public String[] IncVersions;
    public String SelName;
    public String ProductSNFixed;
    public String CodeNo;
    public Boolean IsCheck;
    public String FileName;
    public String FilePath;
    public String CategoryName;
    public Date Deadline;

    /**
     * Null becomes 0, so the result is a primitive that needs no null check.
     */
    private int checkParam(Integer tp) {
        if (tp == null) {
            return 0;
        }
        return tp;
    }

    private boolean checkParam(Boolean tp) {
        if (tp == null) {
            return false;
        }
        return tp;
    }

    /**
     * A null date falls back to the current time in epoch milliseconds rather than 0.
     */
    private long checkParam(Date tp) {
        if (tp == null) {
            return System.currentTimeMillis();
        }
        return tp.getTime();
    }

    /**
     * Wraps the value in double quotes, and null or "" both give a quoted empty string; the
     * content is not escaped.
     */
    private String checkParam(String tp) {
        if (TextUtils.isEmpty(tp)) {
            return "\"\"";
        }
        return "\"" + tp + "\"";
    }

    /**
     * Each item gets a trailing comma and the last comma is then cut, so items a and b give
     * ["a","b"], while null or empty gives []. The builder is cleared after its text is taken.
     */
    private String checkParam(String[] tp) {
        final StringBuilder builder = StringHelper.newBuilderFrom("[");
        if (tp != null && tp.length != 0) {
            for (int i = 0; i < tp.length; i ++) {
                builder.append("\"").append(tp[i]).append("\",");
            }
            builder.replace(builder.length() - 1, builder.length(), "");
        }
        builder.append("]");
        String result = builder.toString();
        builder.delete(0, builder.length());
        return result;
    }

    public String toJsonString() {
        return JsonHelper.toJson(this);
    }

    @Override
    public String toString() {
        return JsonHelper.toJson(this);
    }

    /**
     * Only these six fields go into the map; null fields are put in as null values before
     * serializing.
     */
    public String toShortString() {
        final Map<String, Object> map = new HashMap<>();
        map.put("CodeNo", CodeNo);
        map.put("SelName", SelName);
        map.put("Version", Version);
        map.put("AddTime", AddTime);
        map.put("Desc", Desc);
        map.put("IncVersions", IncVersions);
        return JsonHelper.toJson(map);
    }
}
