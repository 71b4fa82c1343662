/*
 * ApplicationProfile is the app's settings profile, mapped to and from JSON with fastjson.
 * fromJSON parses a stored string, upgrade merges a source profile into a target by filling the
 * target's null fields, and toString writes the profile back out, null fields included. An
 * in-memory changed flag is set by some setters and combined with the flags of the nested user and
 * model profiles, so callers can tell whether anything differs from what was loaded. setChanged
 * clears or sets that flag on all three at once.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.io.Serializable;
import java.util.Date;

/**
 * 应用程序配置文件
 */
public final class ApplicationProfile implements Serializable {

    /**
     * Returns null for null or empty input and for any exception fastjson throws, so callers must
     * handle null. Fields marked deserialize = false keep their defaults after parsing and must be
     * set through their setters.
     */
    public static ApplicationProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json))
                return null;
            return JSON.parseObject(json, ApplicationProfile.class);
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Values already present in `to` win. Only its null fields take the value from `from`, and
     * nested profiles are merged by their own upgrade methods. The result is true if anything in
     * `to` was touched, and false at once if either argument is null.
     */
    public static boolean upgrade(ApplicationProfile from, ApplicationProfile to) {
        if (from == null || to == null)
            return false;

        boolean changed = false;

        // The flag is raised whenever the target field was null, even if the source value is null
        // too. For example, two profiles that both lack lastChangeTime still make upgrade return
        // true.
        if (to.lastChangeTime == null) {
            to.lastChangeTime = from.lastChangeTime;
            changed = true;
        }

        if (to.lastSyncTime == null) {
            to.lastSyncTime = from.lastSyncTime;
            changed = true;
        }

        if (to.uiPackage == null) {
            to.uiPackage = from.uiPackage;
            changed = true;
        }

        // A null target user profile takes the source object itself. Otherwise UserProfile.upgrade
        // decides whether the merge changed anything.
        if (to.userProfile == null) {
            to.userProfile = from.userProfile;
            changed = true;
        } else if (UserProfile.upgrade(from.userProfile, to.userProfile)) {
            changed = true;
        }

        if (to.modelProfile == null) {
            to.modelProfile = from.modelProfile;
            changed = true;
        } else {
            // D9HD 非中文版本也支持pdf报告
            String appName = DeviceCompat.getModel(AppContextProvider.getContext());
            // On the D9HD model, when the target's culture is not "cn", PDF support is switched on
            // in the source model profile before the two model profiles go through
            // ModelProfile.upgrade.
            if(appName.equalsIgnoreCase("D9HD")){
                String culture = to.userProfile.getCulture();
                if(!culture.equalsIgnoreCase("cn")){
                    from.modelProfile.setSupportPDFFile(true);
                }
            }
            if (ModelProfile.upgrade(from.modelProfile, to.modelProfile))
                changed = true;
        }

        return changed;
    }

    /**
     * These values are written when serializing but ignored when parsing, so they come from the
     * running app through the setters, not from stored JSON.
     */
    @JSONField(deserialize = false)
    private String appModel;
    @JSONField(deserialize = false)
    private int appVersionCode;
    @JSONField(deserialize = false)
    private String appVersionName;

    /**
     * This flag is never written to or read from JSON, so a freshly parsed profile starts with it
     * false.
     */
    @JSONField(deserialize = false, serialize = false)
    private boolean changed;
    private Date lastChangeTime;
    private Date lastSyncTime;
    private UIPackage uiPackage;
    private UserProfile userProfile;
    private ModelProfile modelProfile;

    private String channelName;

    public String getAppModel() {
        return appModel;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getChannelName() {
        return channelName;
    }

    public Date getLastChangeTime() {
        return lastChangeTime;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public ModelProfile getModelProfile() {
        return modelProfile;
    }

    public UIPackage getUiPackage() {
        return uiPackage;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public boolean isChanged() {
        // The result is true if this object or either non-null nested profile reports a change.
        return changed || userProfile != null && userProfile.isChanged() || modelProfile != null && modelProfile.isChanged();
    }

    public void setAppModel(String appModel) {
        this.appModel = appModel;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    /**
     * The value also goes to the nested profiles, so setChanged(false) clears every level that
     * isChanged checks.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
        if (userProfile != null)
            userProfile.setChanged(changed);
        if (modelProfile != null)
            modelProfile.setChanged(changed);
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Unlike the setters below, this one and setChannelName leave the changed flag alone.
     */
    public void setLastChangeTime(Date lastChangeTime) {
        this.lastChangeTime = lastChangeTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        // The comparison is by reference. Passing a different Date object with the same time still
        // marks the profile changed, and reassigning the same object does not.
        if (changed == false && (lastSyncTime != this.lastSyncTime))
            changed = true;
        this.lastSyncTime = lastSyncTime;
    }

    public void setModelProfile(ModelProfile modelProfile) {
        if (changed == false && (modelProfile != this.modelProfile))
            changed = true;
        this.modelProfile = modelProfile;
    }

    public void setUiPackage(UIPackage uiPackage) {
        if (changed == false && (uiPackage != this.uiPackage))
            changed = true;
        this.uiPackage = uiPackage;
    }

    public void setUserProfile(UserProfile userProfile) {
        if (changed == false && (userProfile != this.userProfile))
            changed = true;
        this.userProfile = userProfile;
    }

    @Override
    @NonNull
    public String toString() {
        // WriteMapNullValue keeps null fields in the output as explicit nulls instead of dropping
        // them.
        return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
    }

}
