/*
 * Reads the client id and serial number from the private preferences file and keys that
 * DeviceCompat.saveClientId and saveSerialNo write. It answers "" when a key is absent.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsIdentity {

    public static String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        return prefs.contains("ClientID") ? prefs.getString("ClientID", "") : "";
    }

    public static String getSerialNo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        return prefs.contains("SerialNo") ? prefs.getString("SerialNo", "") : "";
    }
}
