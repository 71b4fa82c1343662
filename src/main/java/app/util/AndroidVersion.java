package app.util;

import android.os.Build;

/** API level checks used by DeviceUtils. */
public final class AndroidVersion {
    public static boolean isAndroid9() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isAndroid13() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /** AppOpsManager.checkOpNoThrow exists from Android 4.4 (API 19). */
    public static boolean isAppOpsCheckSupported() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /** The installed-apps app op is looked up from Android 6 (API 23), with runtime permissions. */
    public static boolean isInstalledAppsOpSupported() {
        return Build.VERSION.SDK_INT >= 23;
    }
}
