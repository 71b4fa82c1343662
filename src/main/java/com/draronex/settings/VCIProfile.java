package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.VCIVersionResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * The VCI firmware files the server lists (one BinsInfo per VCI type), kept by VciProfileStore in
 * hotvci.json, and the flash start addresses known per VCI type.
 */
public final class VCIProfile implements Serializable {

    private List<VCIVersionResult.BinsInfo> vciConfigs;
    private HashMap<Integer, Integer> vciStartAddresses;

    /** Null for empty text or text that does not parse. */
    public static VCIProfile fromJson(String json) {
        try {
            return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, VCIProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<VCIVersionResult.BinsInfo> getVciConfigs() {
        return vciConfigs;
    }

    public void setVciConfigs(List<VCIVersionResult.BinsInfo> vciConfigs) {
        this.vciConfigs = vciConfigs;
    }

    public HashMap<Integer, Integer> getVciStartAddresses() {
        return vciStartAddresses;
    }

    public void setVciStartAddresses(HashMap<Integer, Integer> vciStartAddresses) {
        this.vciStartAddresses = vciStartAddresses;
    }

    /** The file entry of the VCI type, or null. */
    public VCIVersionResult.BinsInfo getBinsInfo(int type) {
        if (vciConfigs != null) {
            for (VCIVersionResult.BinsInfo info : vciConfigs) {
                if (info != null && info.getType() == type) {
                    return info;
                }
            }
        }
        return null;
    }

    /** The flash start address of the VCI type, or -1 when the profile has none. */
    public int getVCIStartAddress(int type) {
        Integer address = vciStartAddresses == null ? null : vciStartAddresses.get(type);
        return address == null ? -1 : address;
    }

    @NonNull
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
