/*
 * Record of one package upgrade, written out as JSON by toString. The constructor fills the device
 * serial, model and app version from the application context, so that context must be ready before
 * a record is created.
 */
package com.draronex.dcloud.models;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.io.Serializable;

/** 软件包升级记录 */
public class PackageUpgradeRecord implements Serializable
{
    public String SerialNo;
    public String PackageCode;
    public String LanguageCode;
    public String OriginVersion;
    public String DestVersion;
    public String UiVersion;
    public int Status;
    public String StartTime;
    public String EndTime;
    public int PartialUpgrade;
    public String DeviceModel;
    public String AppVersion;
    public String Remark;
    public PackageUpgradeRecord()
    {
        // Status starts at 1, and the caller sets the package, versions and times.
        Status = 1;
        SerialNo = DeviceCompat.getSerialNo(AppContextProvider.getContext());
        DeviceModel = DeviceCompat.getModel(AppContextProvider.getContext());
        AppVersion = AppUtils.getVersionName(AppContextProvider.getContext());
    }

    @NonNull
    @Override
    public String toString() {
        // fastjson writes every public field, including ones that are still null.
        return JSON.toJSONString(this);
    }
}
