package com.draronex.settings;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

/**
 * Device-dependent switches of what the cloud side takes from this device.
 */
public final class CloudEndpointConfig {

    private CloudEndpointConfig() {
    }

    /**
     * True on a TDS model (model name starting with "TDS", e.g. "TDS900 PRO"), whose reports
     * carry the data-stream modules too.
     */
    public static boolean isTdsModelSupported() {
        String model = DeviceCompat.getModel(AppContextProvider.getContext());
        return !TextUtils.isEmpty(model) && model.toUpperCase().startsWith("TDS");
    }
}
