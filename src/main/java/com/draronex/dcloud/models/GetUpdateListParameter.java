/*
 * Request for the offline update package list. PackVersions holds the installed versions, while a
 * private map filled by setVersion backs isContain and getPackSize. compare reads both when
 * deciding whether two requests match.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

/** 离线升级更新产品软件包集合PAD 参数 */
public class GetUpdateListParameter extends PadCloudUpgradeWebServiceParameter implements Serializable
{
    public String ProductSN;
    public String LanguageCode;
    public Integer NumPerCode;
    public boolean AllowPreOutOfDate;
    public Integer AppPartialCode;
    public int AppPartialFlag;
    public PackVersion[] PackVersions;
    private HashMap<String, String> hashMap;

    public GetUpdateListParameter() {
        hashMap = new HashMap<String, String>();
    }

    /**
     * Returns false when either request is null, or when ProductSN, LanguageCode or the inherited
     * Ticket, CultureInfo and Server differ. It also returns false when NumPerCode or
     * AppPartialCode is null on either side or differs, or when AppPartialFlag differs.
     * AllowPreOutOfDate is not checked.
     */
    public static boolean compare(GetUpdateListParameter p1, GetUpdateListParameter p2) {
        if (p1 == null || p2 == null) return false;
        if (!TextUtils.equals(p1.ProductSN, p2.ProductSN) ||
                !TextUtils.equals(p1.LanguageCode, p2.LanguageCode) ||
                !TextUtils.equals(p1.Ticket, p2.Ticket) ||
                !TextUtils.equals(p1.CultureInfo, p2.CultureInfo) ||
                !TextUtils.equals(p1.Server, p2.Server)) {
            return false;
        }
        if (p1.NumPerCode == null || p2.NumPerCode == null) return false;
        if (p1.AppPartialCode == null || p2.AppPartialCode == null) return false;
        if (!(p1.NumPerCode.equals(p2.NumPerCode) && p1.AppPartialCode.equals(p2.AppPartialCode) &&
                p1.AppPartialFlag == p2.AppPartialFlag)) return false;
        if (p1.PackVersions == null || p2.PackVersions == null) return false;
        // The arrays must be the same length, and then each entry of p1.PackVersions must be found
        // in p2's map with the same version. Example: p1 holds [A:1.0], and p2 has one
        // PackVersions entry and A mapped to 1.0 by setVersion, so the result is true.
        if (p1.PackVersions.length != p2.PackVersions.length) return false;

        for (int i = 0; i < p1.PackVersions.length; i++) {
            PackVersion v = p1.PackVersions[i];
            if (!p2.isContain(v.PackageCode, v.Version)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A later call for the same package code replaces the stored version.
     */
    public void setVersion(String packageCode, String version) {
        hashMap.put(packageCode, version);
    }

    public int getPackSize() {
        return hashMap.size();
    }
    /**
     * An unknown package code gives false; otherwise the stored and given versions must be equal
     * as text.
     */
    public boolean isContain(String packageCode, String version) {
        String ver = hashMap.get(packageCode);
        if (ver == null) return false;
        return TextUtils.equals(hashMap.get(packageCode), version);
    }

    /** Installed version of one package. */
    public static class PackVersion implements Serializable {
        public String PackageCode;
        public String Version;
    }
}
