package com.draronex.dcloud.models;

/**
 * OSS PostObject form fields.
 */
public class OssDirectParamResult implements java.io.Serializable {
    public String policy;
    public String OSSAccessKeyId;
    public String signature;
}
