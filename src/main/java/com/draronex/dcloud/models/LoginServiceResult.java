/*
 * Login response carrying account details, a notice, the upgrade server, all devices and the
 * service-set licence. Status holds one of the LOGIN_STATUS codes. isAuthorizationExpires derives
 * a trial expiry flag from RegTime, TrialDays, LastLogin and Timestamp, and JSONField keeps that
 * flag out of JSON in both directions.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

/** 登录账户PAD */
public class LoginServiceResult extends PadCloudWebServiceResult implements Serializable
{

    /**
     * 账号状态
     */
    public static final int LOGIN_STATUS_NORMAL = 0;
    /**
     * The status codes run from 0 for normal to 4 for an unknown exception.
     */
    public static final int LOGIN_STATUS_ACCOUNT_NOT_ACTIVATED = 1;
    public static final int LOGIN_STATUS_ACCOUNT_NOT_MATCHED = 2;
    public static final int LOGIN_STATUS_ACCOUNT_EXCEPTION = 3;
    public static final int LOGIN_STATUS_UNKNOWN_EXCEPTION = 4;


    public String ServerCode;
    public String AccountName;
    public String NickName;
    public Boolean PhoneValid;
    public String Phone;
    public Boolean EmailValid;
    public String Email;
    public Date CreateTime;
    public Date LastLogin;
    public Date LastLock;
    public String ProductCultureInfo;
    public Boolean HasNotice;
    public String NoticeTitle;
    public String[] NoticeContent;
    public String UpgradeServer;
    public DevSvcSetConfig ServiceSet;
    public Device[] AllDevices;

    /**
     * 账户状态  {@link #LOGIN_STATUS_ACCOUNT_NOT_ACTIVATED}
     */
    public int Status;

    public long Timestamp;
    public String SerialNo;

    /**
     * 授权是否过期
     */
    @Deprecated
    @JSONField(serialize = false, deserialize = false)
    public boolean isAuthorizationExpires() {
        // A missing service set counts as not expired. A missing or non-positive RegTime,
        // Timestamp or LastLogin counts as expired.
        if (ServiceSet == null)
            return false;
        if (ServiceSet.RegTime == null || ServiceSet.RegTime.getTime() <= 0 || Timestamp <= 0 || LastLogin == null ||
                LastLogin.getTime() <= 0)
            return true;
        long nowTime = LastLogin.getTime();
        long regTime = ServiceSet.RegTime.getTime();
        // Whole hours from registration to the last login, not to the current time; integer
        // division drops the remainder.
        long expireDate = (nowTime - regTime) / 3600000;
        long trialDays = ServiceSet.TrialDays;
        // Example: TrialDays 7 allows 168 hours, so 200 elapsed hours give 168 - 200 <= 0 and the
        // trial has expired. A TrialDays of exactly 30 never counts as expired. TrialDays is
        // unboxed here, so it must be non-null.
        boolean isExpires = trialDays * 24 - expireDate <= 0 && trialDays != 30;
        return isExpires;
    }

    public static class Device
    {
        public String DeviceName;
        public String DeviceId;
        public String DeviceType;
        public String SerialNo;
        public String AccountName;
        public String ActiveCode;
        public String OrgID;
        public String PID;
        public String Characters;
        public Boolean ServiceSet;
        public Boolean PCTool;
        public Date ProductTime;
        public Date ActiveTime;
        public String AppVersion;
        public String OSVersion;
    }

    public static class DevSvcSetConfig implements Serializable
    {
        public String DevID;
        public Integer TrialDays;
        /**
         * ExpireDate stays -1 when the response does not set it.
         */
        public long ExpireDate = -1;
        public Date RegTime;
        public ServiceSetInstance[] SvcSets;
    }

    public static class ServiceSetInstance implements Serializable
    {
        public String Name;
        public Boolean HaveVehSoft;
        public Boolean IsVehSoftsExcept;
        public String[] VehSofts;
        public Boolean HaveSFunc;
        public Boolean IsSFuncsExcept;
        public String[] SFuncs;
        public Boolean HaveOBDII;
        public Boolean HaveZone;
        public Boolean IsZonesExcept;
        public String[] Zones;

        /**
         * 是否永久授权
         * true 永久 false 非永久
         */
        public boolean IsForever;

        /**
         * 授权失效时间
         */
        public Date Deadline;

        /**
         * 激活时间
         */
        public Date ActiveTime;
    }
}
