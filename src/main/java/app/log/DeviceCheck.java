/*
 * Answers two environment questions: whether the device runs API level 29 and whether this app's
 * package name is in a fixed list.
 */
package app.log;

import android.os.Build;

import com.draronex.diagnostic.framework.AppContextProvider;

/**
 * Package-name and SDK checks; both read the application context held by AppContextProvider.
 */
public final class DeviceCheck {
    public static boolean cachedFlagA = false;
    public static boolean cachedFlagB = false;

    public static boolean isAndroid10() {
        // API level 29 is Android 10; any other level, higher or lower, gives false.
        return Build.VERSION.SDK_INT == 29;
    }

    public static boolean isKnownApp() {
        final String packageName = AppContextProvider.getContext().getPackageName();
        // Exact, case-sensitive match against seven fixed package names; any other name gives
        // false.
        return packageName.equals("com.ralmezo.ASD60") || packageName.equals("com.ralmezo.H6DPHONE") || packageName.equals("com.ralmezo.QC01") || packageName.equals("com.ralmezo.DraronexAnyscan") || packageName.equals("com.ralmezo.SMARTBT") || packageName.equals("com.ralmezo.Anyscan") || packageName.equals("com.peldatix.AnyscanBSDS");
    }

}
