/*
 * Holds the details of one app log file for reporting; the constructor fills the serial number,
 * model, OS version, package name and version name, and callers set the remaining public fields.
 */
package com.draronex.appcore.log;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceCompat;

public class AppLogs {
    public AppLogs() {
        // Each value is read once here, so AppContextProvider must already hold a context when an
        // instance is created.
        this.sno = DeviceCompat.getSerialNo(AppContextProvider.getContext());
        this.model = DeviceCompat.getModel(AppContextProvider.getContext());
        this.os = DeviceCompat.getSystemVersion();
        this.packageName = AppUtils.getPackageName(AppContextProvider.getContext());
        this.appVersion = AppUtils.getVersionName(AppContextProvider.getContext());
    }

    public String repGuid;
    public String sno;
    public String model;
    public String os;
    public String packageName;
    public String appVersion;
    public String uiVersion;
    public String firmwareVersion;
    public String lang;
    public String [] label;
    public String filePath;
    public long fileSize;
    public int logLevel;
    public long generateTime;
}
