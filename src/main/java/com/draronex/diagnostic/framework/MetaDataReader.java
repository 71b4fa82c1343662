package com.draronex.diagnostic.framework;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;

public final class MetaDataReader {

    /**
     * Holds decoded values by key. Only non-empty results are stored, so a missing key is read
     * again on every call.
     */
    public static final HashMap metaDataCache = new HashMap();

    public static final String getMetaData(String key) {
        if (metaDataCache.get(key) != null) {
            return (String) metaDataCache.get(key);
        }
        try {
            ApplicationInfo app = AppContextProvider.getContext().getPackageManager().getApplicationInfo(AppContextProvider.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                // Meta-data values are Base64 text. A missing key decodes to an empty string, and
                // the method returns null.
                String value = new String(Base64.decode(bundle.getString(key, ""), Base64.DEFAULT));
                if (!TextUtils.isEmpty(value)) {
                    metaDataCache.put(key, value);
                    return value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
