/*
 * Carries the progress and outcome of one download: sizes, percent and text, a state string,
 * target path, install and partial-update details, and the attached DownloadLog. Instances come
 * either from a Netty Recycler pool through newInstance or from plain construction in copy, in
 * fastjson parsing and in DownloadParameter.getDownloadNotification. Pooled instances hold a
 * recyclerHandle, and recycle forwards to the base class only for them. onRecycle clears a few
 * fields and returns the object to the pool. copy builds an unpooled clone that owns its own copy
 * of the log.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;


public class DownloadNotification extends ServiceInvokeNotification implements Serializable {
    /**
     * These are possible values for the state field; this class never checks them.
     */
    public  static final String DOWNLOAD_STATE_START = "START";
    public  static final String DOWNLOAD_STATE_PROGRESS = "PROGRESS";
    public  static final String DOWNLOAD_STATE_RECORD = "STATE_RECORD";
    public  static final String DOWNLOAD_STATE_FINISH = "FINISH";
    public  static final String DOWNLOAD_STATE_END = "END";
    /**
     * Shared pool behind newInstance; DownloadNotificationRecycler decides how an instance is made
     * when the pool has none to hand out.
     */
    private static final Recycler<DownloadNotification> RECYCLER = new DownloadNotificationRecycler();
    private long totalSize;
    private long currentSize;
    private String url;
    private String state;
    private int progress;
    private String progressText;
    private String targetPath;
    private boolean isfinish;
    private boolean install;
    private String userState;

    private boolean partialUpdate;
    private String originVersion;
    private String destVersion;
    private String md5;

    private boolean showProgress;

    /**
     * The pool handle is kept out of JSON in both directions, so a parsed or serialised
     * notification never carries one. copy does not set it either, so clones stay outside the
     * pool.
     */
    @JSONField(deserialize = false, serialize = false)
    public Recycler.Handle<DownloadNotification> recyclerHandle;

    private DownloadLog downloadLog;

    public static DownloadNotification newInstance(){
        // Takes a pooled instance. onRecycle resets only totalSize, currentSize and url, so other
        // fields may still hold values from the instance's last use, and the caller should set
        // them.
        return RECYCLER.get();
    }
    public static DownloadNotification parseFromJson(String args) {
        return JSON.parseObject(args, DownloadNotification.class);
    }

    public DownloadNotification copy(){
        // Built with new rather than taken from the pool, so the clone has no recyclerHandle and
        // its recycle() does nothing.
        DownloadNotification downloadNotification = new DownloadNotification();
        downloadNotification.setClientId(this.getClientId());
        downloadNotification.setServiceName(this.getServiceName());
        downloadNotification.setInvokeId(this.getInvokeId());
        downloadNotification.setCanceled(this.isCanceled());
        downloadNotification.setHasError(this.isHasError());
        downloadNotification.setErrorCode(this.getErrorCode());
        downloadNotification.setErrorText(this.getErrorText());
        downloadNotification.setCanceled(this.isCanceled());
        downloadNotification.setTotalSize(this.getTotalSize());
        downloadNotification.setCurrentSize(this.getCurrentSize());
        downloadNotification.setUrl(this.getUrl());
        downloadNotification.setState(this.getState());
        downloadNotification.setTargetPath(this.getTargetPath());
        downloadNotification.setProgress(this.getProgress());
        downloadNotification.setProgressText(this.getProgressText());
        downloadNotification.setIsfinish(this.isIsfinish());
        downloadNotification.setInstall(this.isInstall());
        downloadNotification.setUserState(this.getUserState());
        downloadNotification.setPartialUpdate(this.isPartialUpdate());
        downloadNotification.setOriginVersion(this.getOriginVersion());
        downloadNotification.setDestVersion(this.getDestVersion());
        downloadNotification.setMd5(this.getMd5());
        downloadNotification.setShowProgress(this.isShowProgress());
        // The log is cloned rather than shared, so later edits to either notification's log stay
        // separate; a null log stays null in the clone.
        if (this.getDownloadLog() != null) {
            downloadNotification.setDownloadLog(this.getDownloadLog().copy());
        }

        return downloadNotification;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public DownloadLog getDownloadLog() {
        return downloadLog;
    }

    public String getMd5() {
        return md5;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressText() {
        return progressText;
    }

    public String getState() {
        return state;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getUrl() {
        return url;
    }

    public String getUserState() {
        return userState;
    }

    public boolean isInstall() {
        return install;
    }

    public boolean isIsfinish() {
        return isfinish;
    }

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    @Override
    public void onRecycle(){
        // Only these three fields are reset before pooling; state, progress, flags, versions and
        // the log remain as they were.
        totalSize = 0;
        currentSize = 0;
        url = null;
        Recycler.Handle<DownloadNotification> downloadNotificationHandle = recyclerHandle;
        // Instances without a handle are not pooled, so nothing is returned. Any exception from
        // the pool is printed and swallowed, so onRecycle does not throw from this call.
        if(downloadNotificationHandle != null){
            try {
                downloadNotificationHandle.recycle(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void recycle(){
        // Unpooled instances skip the base recycle entirely, keeping them off the pool path.
        if(recyclerHandle != null){
            super.recycle();
        }
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    /**
     * Stores the given reference as it is; only copy() clones the log.
     */
    public void setDownloadLog(DownloadLog downloadLog) {
        this.downloadLog = downloadLog;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public void setIsfinish(boolean isfinish) {
        this.isfinish = isfinish;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

}
