package com.draronex.diagnostic.framework;

/**
 * Reads the device's system properties (ro.product.*, ro.build.*); a missing property reads as "".
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    public static String get(String key) {
        try {
            return android.os.SystemProperties.get(key, "");
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }
}
