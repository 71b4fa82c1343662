/*
 * Carries an upload authorization returned by the cloud: a target URL, a file path read from
 * "FullPath", and request headers as a name/value array that getHeaders flattens into a map.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.CollectionUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetOSSAuthorizeResult implements Serializable {

    public String Url;

    @JSONField(name = "FullPath")
    public String OSSFilePath;

    public OSSRequestHeader[] Headers;

    /**
     * Kept out of JSON so the derived map is not written as an extra property. Returns null rather
     * than an empty map when there are no headers, skips null entries, and keeps the last value
     * for a repeated name.
     */
    @JSONField(deserialize = false, serialize = false)
    public Map<String, String> getHeaders() {
        if (CollectionUtils.isEmptyArray(Headers)) {
            return null;
        }

        final HashMap<String, String> out = new HashMap<>();

        for (OSSRequestHeader h : Headers) {
            if (h == null) {
                continue;
            }

            out.put(h.Name, h.Value);
        }

        return out;
    }

    public static class OSSRequestHeader {
        public String Name;
        public String Value;
    }
}
