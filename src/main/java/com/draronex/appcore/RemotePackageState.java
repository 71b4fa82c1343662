package com.draronex.appcore;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;

import app.remote.RemotePackageInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Update state of one remote package in a DiagnosticPackageUpdater run.
 * state: 0 waiting, 1 downloading, 2 installing, 3 finished, 4 download failed (may be retried).
 * progress is in percent; errorCode 0 means no error.
 */
public final class RemotePackageState {
    public int index;
    public UpdateSoftWithSecurity remotePackage;
    public String sessionId;
    public byte state;
    public double progress;
    public int errorCode;
    public String errorText;
    public boolean partialUpdate;
    public String partialFilePath;
    public String partialUrl;
    public String originVersion;
    public String startTime;
    public String endTime;

    public static RemotePackageState createAndInitFromRemotePackage(int index, UpdateSoftWithSecurity remotePackage, String sessionId) {
        RemotePackageState state = new RemotePackageState();
        state.index = index;
        state.remotePackage = remotePackage;
        state.sessionId = sessionId;
        state.state = 0;
        state.progress = 0.0;
        state.errorCode = 0;
        state.errorText = "";
        return state;
    }

    /**
     * States for the packages keyed by CodeNo, in list order; the index is the list position.
     */
    public static Map createAndInitFromRemotePackages(List packages, String sessionId) {
        LinkedHashMap states = new LinkedHashMap();
        if (packages == null) {
            return states;
        }
        for (int i = 0; i < packages.size(); i++) {
            UpdateSoftWithSecurity remotePackage = (UpdateSoftWithSecurity) packages.get(i);
            if (remotePackage != null) {
                states.put(remotePackage.CodeNo, createAndInitFromRemotePackage(i, remotePackage, sessionId));
            }
        }
        return states;
    }

    /**
     * The states as a JSON array for the front end.
     */
    public static String toArrayString(List states) {
        return JSON.toJSONString(states);
    }

    /**
     * What the package installer is told about the package (handed to it as JSON).
     */
    public final RemotePackageInfo toInstallUserData(boolean partialUpdate) {
        RemotePackageInfo info = new RemotePackageInfo();
        info.CodeNo = remotePackage.CodeNo;
        info.Version = remotePackage.Version;
        info.DestVersion = remotePackage.Version;
        info.LanguageCode = remotePackage.LanguageCode;
        info.CategoryName = remotePackage.CategoryName;
        info.SelName = remotePackage.SelName;
        info.partialUpdate = partialUpdate;
        return info;
    }

    public final int getIndex() {
        return index;
    }

    public final UpdateSoftWithSecurity getRemotePackage() {
        return remotePackage;
    }

    public final void setRemotePackage(UpdateSoftWithSecurity remotePackage) {
        this.remotePackage = remotePackage;
    }

    public final byte getState() {
        return state;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final double getProgress() {
        return progress;
    }

    public final void setProgress(double progress) {
        this.progress = progress;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final String getErrorText() {
        return errorText;
    }

    public final void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public final boolean isPartialUpdate() {
        return partialUpdate;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final String getEndTime() {
        return endTime;
    }
}
