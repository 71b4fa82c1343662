package com.peldatix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;

import java.util.List;

/**
 * An event for the web UI: its code (one of JavascriptEvents), the part it comes from and its
 * data, sent as JSON through the plugin's event callback.
 */
public class JavascriptEvent<T> {

    public String code;
    public String from;
    public T data;

    public JavascriptEvent() {
    }

    public JavascriptEvent(String code, String from, T data) {
        this.code = code;
        this.from = from;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /** The JSON text, with null fields kept so that the UI sees every key. */
    public String toStringJson() {
        return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
    }

    public static class ApplicationMessage {
        public String msgType;
        public String toastText;
    }

    public static class StorageOperationResult {
        public String optCode;
        public String fromPath;
        public boolean state;
    }

    public static class UserDownloadState {
        public boolean canceled;
        public int canceledNum;
        public long currentSize;
        public int errorCode;
        public String errorText;
        public int failedNum;
        public boolean hasError;
        public String state;
        public int successNum;
        public long totalSize;
        public String url;
    }

    public static class ExternalApp {
        public String appId;
        public String packageName;
        public String url;
    }

    public static class SendMailResult {
        public boolean state;
        public int errorCode;
        public String errorText;
    }

    public static class UploadVinResult extends SendMailResult {
    }

    public static class DataStreamPlayerState {
        public String optCode;
        public boolean state;
        public DataStreamPlayerNotification notification;
    }

    public static class BluetoothDeviceScanResult {
        public String name;
        public String mac;
        public int errorCode;

        public void setName(String name) {
            this.name = name;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }
    }

    public static class ECUQCDataListFileResult {
        public int errorCode;
        public String errorText;
        public List ecuFiles;

        public void setEcuFiles(List ecuFiles) {
            this.ecuFiles = ecuFiles;
        }
    }
}
