/*
 * Returns the serial number from the system setting. When the setting is missing or empty, it
 * falls back to the preferences copy read through PrefsIdentity.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class SerialNumberProvider {

    public static String getSerialNumber(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
        if (TextUtils.isEmpty(value)) {
            value = PrefsIdentity.getSerialNo(context);
        }
        return value;
    }
}
