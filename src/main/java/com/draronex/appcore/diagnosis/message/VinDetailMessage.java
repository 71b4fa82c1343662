/*
 * Holds VIN detail fields and serializes them by hand in getBodyStr. That method is hidden from
 * fastjson so it is not read as a bodyStr property.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class VinDetailMessage implements Serializable {
    public String title;
    public String text;
    public int flag;
    public String vin;
    public String scanPath;

    @JSONField(serialize = false, deserialize = false)
    public String getBodyStr() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"title\":").append(JSON.toJSONString(title));
        sb.append(",\"text\":").append(JSON.toJSONString(text));

        sb.append(",\"flag\":").append(flag);
        // title, text and scanPath are quoted and escaped by fastjson, but vin is quoted raw, and
        // a null or empty vin gives "".
        sb.append(",\"vin\":").append("\"").append( TextUtils.isEmpty(vin)?"":vin ).append("\"");
        sb.append(",\"scanPath\":").append(JSON.toJSONString(scanPath));
        sb.append("}");
        return sb.toString();
    }
}
