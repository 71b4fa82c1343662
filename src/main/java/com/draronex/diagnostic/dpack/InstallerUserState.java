/*
 * Carries the caller context of an install or uninstall request through the PackageInstaller as a
 * JSON string. build assembles it from the service name, client id, invoke id and optional request
 * info. toString serializes it with fastjson, and fromString restores it when the installer
 * reports completion. The getter/setter pairs are what fastjson uses for that round trip.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import app.remote.RemotePackageInfo;

public class InstallerUserState {
    private String serviceName;
    private String invokeId;
    private long clientId;
    private RemotePackageInfo remotePackageInfo;

    public long getClientId() {
        return clientId;
    }

    public RemotePackageInfo getRemotePackageInfo() {
        return remotePackageInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public void setRemotePackageInfo(RemotePackageInfo remotePackageInfo) {
        this.remotePackageInfo = remotePackageInfo;
    }

    @NonNull
    @Override
    public String toString() {
        // Produces the user-data string that the installer stores and returns in its completion
        // event arguments.
        return JSON.toJSONString(this);
    }

    public static InstallerUserState fromString(String jstr) {
        return JSON.parseObject(jstr, InstallerUserState.class);
    }

    /**
     * The client id and invoke id identify which session and call a later completion belongs to.
     */
    public static InstallerUserState build(String serviceName, long clientId, String invokeId, String requestInfoString){
        InstallerUserState userState  = new InstallerUserState();
        userState.setClientId(clientId);
        userState.setServiceName(serviceName);
        userState.setInvokeId(invokeId);
        if(!TextUtils.isEmpty(requestInfoString)) {
            // request info arrives as Base64-encoded JSON
            if (!TextUtils.isEmpty(requestInfoString)) {
                // Request info arrives as Base64 text; it is decoded as UTF-8 JSON and parsed into
                // RemotePackageInfo. If the decoded text is empty, remotePackageInfo stays null.
                // Invalid Base64 or JSON throws to the caller, which install catches and turns
                // into false.
                byte[] bytes = Base64.decode(requestInfoString.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                requestInfoString = new String(bytes, StandardCharsets.UTF_8);
            }
            if(!TextUtils.isEmpty(requestInfoString)) {
                userState.setRemotePackageInfo(TextUtils.isEmpty(requestInfoString) ? null : JSON.parseObject(requestInfoString, RemotePackageInfo.class));
            }
        }
        return userState;
    }
}
