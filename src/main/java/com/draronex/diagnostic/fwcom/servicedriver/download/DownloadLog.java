/*
 * Holds the record of one download attempt. At construction it is stamped with the device serial,
 * OS and app version and a start time. fastjson serialises it under the field names given in
 * @JSONField. copy() produces a field-by-field duplicate, which DownloadNotification.copy uses so
 * that a cloned notification never shares its log.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.SystemProperties;

public class DownloadLog {
    public String Guid;
    @JSONField(name = "Func")
    public int ResType;
    @JSONField(name = "CodeNo")
    public String ResCode;
    public int Result = -1;
    public int SyncState = 0;
    public boolean isPost = true;
    @JSONField(name = "ProductSN")
    public String SerialNo;
    @JSONField(name = "OS")
    public String OSType;
    public String OSVersion;
    public String AppVersion;
    public long FileSize;
    public String FilePath;
    public int ResultCode;
    @JSONField(name = "RrrMsg")
    public String ResultMsg;
    public String DownloadUrl;
    public long DownloadSize;
    public long DownloadIndex;
    @JSONField(name = "BeginTime")
    public long DownloadBegin;
    @JSONField(name = "EndTime")
    public long DownloadEnd;
    @JSONField(name = "AvgSpeed")
    public long DownloadSpeed;
    public DownloadState downloadState=DownloadState.DOWN_STATE_CREATE;
    public String LastDownloadUrl;

    public DownloadLog() {
        OSVersion = SystemProperties.get("ro.product.version");
        OSType = "Android";
        SerialNo = DeviceCompat.getSerialNo(AppContextProvider.getContext());
        AppVersion = AppUtils.getVersionName(AppContextProvider.getContext());
        downloadState = DownloadState.DOWN_STATE_CREATE;
        DownloadBegin = System.currentTimeMillis();
        // Guid joins the serial and the start time with a dash. For example, serial ABC123 and
        // begin 1700000000000 give ABC123-1700000000000. A null serial puts the text null in
        // front.
        Guid = SerialNo + '-' + DownloadBegin;
    }

    public DownloadLog copy() {
        // The new object runs the constructor, so it reads device properties and gets a fresh
        // begin time and Guid, which are overwritten below. Any field not assigned here, such as
        // isPost, keeps its constructor default, so a new field must be added to this list to
        // survive a copy.
        DownloadLog downloadLog = new DownloadLog();
        downloadLog.Guid = Guid;
        downloadLog.ResType = ResType;
        downloadLog.ResCode = ResCode;
        downloadLog.SerialNo = SerialNo;
        downloadLog.OSType = OSType;
        downloadLog.OSVersion = OSVersion;
        downloadLog.AppVersion = AppVersion;
        downloadLog.FileSize = FileSize;
        downloadLog.FilePath = FilePath;
        downloadLog.Result = Result;
        downloadLog.ResultCode = ResultCode;
        downloadLog.ResultMsg = ResultMsg;
        downloadLog.DownloadUrl = DownloadUrl;
        downloadLog.DownloadSize = DownloadSize;
        downloadLog.DownloadIndex = DownloadIndex;
        downloadLog.DownloadBegin = DownloadBegin;
        downloadLog.DownloadEnd = DownloadEnd;
        downloadLog.DownloadSpeed = DownloadSpeed;
        downloadLog.SyncState = SyncState;
        downloadLog.downloadState = downloadState;
        downloadLog.LastDownloadUrl = LastDownloadUrl;
        return downloadLog;
    }
}
