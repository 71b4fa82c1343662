/*
 * Describes a download request parsed from JSON: one or more URLs with optional matching MD5
 * values, a target directory, credentials, partial-update versions, a CDN Strategy, and flags
 * passed on to notifications. The fetchMD5 variants look up a checksum by position or by URL.
 * getDownloadNotification turns the request into a fresh notification for a given state. toString
 * and toJson both return the fastjson form of the object.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import R.StringHelper;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.CollectionUtils;

import java.io.Serializable;

public class DownloadParameter implements Serializable {
    private String serviceName;
    private String[] urls;
    private String[] md5s;
    private String targetDir;
    private String username;
    private String password;

    private boolean partialUpdate;
    private String originVersion;
    private String destVersion;

    private Strategy StrategyInfo;

    private boolean showProgress;

    private String userState;

    public static DownloadParameter parseFromJson(String args) {
        return JSON.parseObject(args, DownloadParameter.class);
    }

    @NonNull
    @Override
    public String toString() {
        return toJson();
    }

    public String fetchMD5() {
        // Returns the first checksum without checking urls, unlike the other two variants.
        if (CollectionUtils.isEmptyObjectArray(md5s)) {
            return null;
        }
        return md5s[0];
    }

    public String fetchMD5(int index) {
        if (!isValid()) {
            return null;
        }
        if (md5s == null || md5s.length == 0) {
            return null;
        }
        // MD5s pair with URLs by position, so when the counts differ null is returned rather than
        // an unpaired checksum.
        if (md5s.length != urls.length) {
            return null;
        }

        // index is not range-checked; it must lie between 0 and urls.length - 1, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return md5s[index];
    }

    public String fetchMD5(String url) {
        if (!isValid()) {
            return null;
        }
        if (md5s == null || md5s.length == 0) {
            return null;
        }
        if (md5s.length != urls.length) {
            return null;
        }

        int i;
        // Linear search in which the first equal URL wins. For example, urls {a, b} with md5s {m1,
        // m2} and url b stops at i = 1 and returns m2. A null url matches nothing, while a null
        // element in urls throws NullPointerException.
        for (i = 0; i < urls.length; i++) {
            if (urls[i].equals(url)) {
                break;
            }
        }
        // url not found among the configured urls
        if (i >= urls.length) {
            return null;
        }
        return md5s[i];
    }

    public String getDestVersion() {
        return destVersion;
    }

    public DownloadNotification getDownloadNotification(String state) {
        // Creates an unpooled notification with error and progress fields zeroed and the first URL
        // copied in. urls must be non-empty, or getUrls()[0] throws. Fields such as md5,
        // targetPath and showProgress are left unset.
        DownloadNotification notification = new DownloadNotification();
        notification.setUrl(getUrls()[0]);
        notification.setCanceled(false);
        notification.setErrorCode(0);
        notification.setErrorText(null);
        notification.setHasError(false);
        notification.setServiceName(getServiceName());
        notification.setTotalSize(0);
        notification.setCurrentSize(0);
        notification.setProgress(0);
        notification.setUserState(getUserState());
        notification.setState(state);
        return notification;
    }

    public String[] getMd5s() {
        return md5s;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public String getPassword() {
        return password;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Strategy getStrategyInfo() {
        return StrategyInfo;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public String[] getUrls() {
        return urls;
    }

    public String getUserState() {
        return userState;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isValid() {
        return urls != null && urls.length > 0;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    public void setMd5s(String[] md5s) {
        this.md5s = md5s;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setStrategyInfo(Strategy strategyInfo) {
        StrategyInfo = strategyInfo;
    }

    public void setTargetDir(String targetDir) {
        // A null targetDir throws NullPointerException here; a value ending in a slash is passed
        // through StringHelper.substringRange before it is stored.
        if (targetDir.endsWith("/")) {
            targetDir = StringHelper.substringRange(1, 0, targetDir);
        }
        this.targetDir = targetDir;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }
}
