/*
 * Version-check response filled by fastjson. getUpdateInfo copies the fields a caller needs into
 * an AppUpdateInfo, with success false and no error set.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.KeyValuePair;

import java.io.Serializable;
import java.util.Date;

/** 检查应用版本服务结果 */
public class CheckAppVersionServiceResult extends PadCloudWebServiceResult implements Serializable
{
    public String Code;
    public String URL;
    public Boolean Forced;
    public String MD5;
    public Date PublishDatetime;
    public Integer NewVersion;
    public String[] Description;

    /** 新升级地址 */
    public String OtaPackageUrl;
    public String OtaPackageHash;
    public Long OtaPackageSize;

    public Boolean NeedUpgrade;
    public KeyValuePair[] Externals;
    public Boolean ForceUpgrade;

    /**
     * The JSON key Folder fills this field.
     */
    @JSONField(name = "Folder")
    public String PackageName;

    /** OTA 升级内容多语言描述 */
    @JSONField(name = "CultureDescription")
    public CheckAppVersionServiceResult.AppUpdateDescription[] DescriptionV2;


    /**
     * forced comes from ForceUpgrade rather than Forced, and version comes from Code. MD5, the OTA
     * fields, NewVersion and Externals are not copied. ForceUpgrade and NeedUpgrade are unboxed
     * into boolean fields, so both must be non-null here.
     */
    public CheckAppVersionServiceResult.AppUpdateInfo getUpdateInfo()
    {
        CheckAppVersionServiceResult.AppUpdateInfo info = new CheckAppVersionServiceResult.AppUpdateInfo();
        info.errorCode = 0;
        info.errorText = "";
        info.packageName = PackageName;
        info.success = false;
        info.forced = ForceUpgrade;
        info.description = Description;
        info.descriptionV2 = DescriptionV2;
        info.version = Code;
        info.url = URL;
        info.isNeedUpgrade = NeedUpgrade;
        return info;
    }

    /** OTA 新增升级语言描述 */
    public static class AppUpdateDescription
    {
        /**
         * One entry per element of the CultureDescription array: a name with its lines of text.
         */
        public String name;
        public String[] value;
    }

    /**
     * Flattened update details handed on by getUpdateInfo; the primitive flags and errorCode keep
     * their Java defaults unless set.
     */
    public static class AppUpdateInfo implements Serializable
    {
        public String version;
        public String url;
        public CheckAppVersionServiceResult.AppUpdateDescription[] descriptionV2;
        public String[] description;
        public String errorText;
        public String packageName;
        public boolean forced;
        public boolean success;
        public int errorCode;
        public boolean isNeedUpgrade;
    }
}
