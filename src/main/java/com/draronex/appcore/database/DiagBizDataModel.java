/*
 * Business data record that fastjson serializes under the keys business, key, isAccount and data,
 * with an identity hash over type, key and account flag.
 */
package com.draronex.appcore.database;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Locale;

import app.files.FileUtils;

public class DiagBizDataModel implements Serializable {
    @JSONField(name = "business")
    public String bizType;

    @JSONField(name = "key")
    public String bizKey;

    @JSONField(name = "isAccount")
    public boolean isAccountData;

    @JSONField(name = "data")
    public String bizData;

    /**
     * Joins type, key and "1" or "0" for the account flag, turning null into empty, then takes the
     * MD5: type "t", key "k" and account true hash "tk1". Splits such as "ab"+"c" and "a"+"bc"
     * give the same hash.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getGuid() {
        String str = String.format(Locale.ENGLISH, "%s%s%s",
                TextUtils.isEmpty(bizType) ? "" : bizType,
                TextUtils.isEmpty(bizKey) ? "" : bizKey,
                isAccountData
                        ? "1"
                        : "0");
        return FileUtils.md5String(str);
    }
}
