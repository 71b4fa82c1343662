/*
 * Static helpers that map companion-app identifiers to cloud resource keys, cached cloud lookups,
 * downloaded file paths and installed packages, and then launch those packages. The cloud lookup
 * uses the shared result cache and needs the settings state from AppCore for network status and
 * the request URI. Path and launch logic share the same identifier strings, so a new identifier
 * has to be added in each switch to work end to end.
 */
package com.draronex.appcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.dcloud.ProfileCloudService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.AppState;

import java.util.HashMap;
import java.util.Locale;

import R.StringHelper;

public final class DiagnosticAppHelper {
    // Successful cloud lookups, keyed by cloud resource key
    public static final HashMap resultCache = new HashMap();

    /**
     * Builds package info with a fixed application id and the user's profile culture; the device
     * model is read, but it does not affect the result.
     */
    public static DiagnosticPackageInfo createPackageInfo(AppCore appCore) {
        DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();
        String currentDeviceModelWithHomeMasked = DeviceCompat.getModel(appCore.context);
        if (!TextUtils.isEmpty(currentDeviceModelWithHomeMasked)) {
            // The result of this model check is not used
            currentDeviceModelWithHomeMasked.toUpperCase(Locale.ENGLISH).equals("PS701PRO");
        }
        packageInfo.setApplicationId("LXH_VIR_PDF_READER");
        packageInfo.setSelectedCulture(appCore.settings.state.productInfo.getUserProfile().getCulture());
        packageInfo.setIconPath("ignored");
        return packageInfo;
    }

    /**
     * Returns the cached data on a cache hit with code 0; otherwise asks the cloud service at the
     * model profile's request URI, but only when the network is flagged available. Failed or
     * non-zero results are not cached, so the next call retries. The result is null when offline
     * or when the lookup fails. The method lock and the inner class lock are the same monitor.
     */
    public static synchronized String getCloudResource(AppCore appCore, String cloudResourceKey) {
        String str = null;
        synchronized (DiagnosticAppHelper.class) {
            StateResult cloudResource = !resultCache.containsKey(cloudResourceKey) ? null : (StateResult) resultCache.get(cloudResourceKey);
            if (cloudResource != null && cloudResource.code == 0) {
                str = (String) cloudResource.data;
            } else {
                AppState appState = appCore.settings.state;
                if (appState.networkAvailable) {
                    cloudResource = new ProfileCloudService(appState.productInfo.getModelProfile().getCloudResRequestUri()).getLatestProfile(cloudResourceKey);
                    if (cloudResource != null && cloudResource.code == 0) {
                        resultCache.put(cloudResourceKey, cloudResource);
                        str = (String) cloudResource.data;
                    }
                }
            }
        }
        return str;
    }

    /**
     * Tries three sources in order: the saved preference for key plus "_" plus culture, then the
     * PDF file URL when online, then the saved preference for the bare key. Only the last path
     * segment is kept and joined to the app's download directory, so "docs/manual.pdf" becomes
     * "<downloads>/manual.pdf".
     */
    public static String getDownloadFilePath(AppCore appCore, String cloudKeyName) {
        String filePath;
        String selectedCulture = "";
        try {
            // If the culture cannot be read, it stays empty and the first lookup key becomes
            // "KEY_".
            selectedCulture = appCore.settings.state.productInfo.getUserProfile().getCulture().toUpperCase(Locale.ENGLISH);
        } catch (Exception ignored) {
        }
        // The preference store name is set on the shared dispatcher before reading, and it stays
        // set for later callers.
        SettingsDispatcher.getInstance().prefsName = "DRARONEX";
        SettingsDispatcher instance = SettingsDispatcher.getInstance();
        filePath = instance.getString2(cloudKeyName + "_" + selectedCulture);
        if (TextUtils.isEmpty(filePath) &&
                appCore.settings.state.networkAvailable) {
            filePath = appCore.fileLocator.getPdfFileUrl();
        }
        if (TextUtils.isEmpty(filePath)) {
            filePath = instance.getString2(cloudKeyName);
        }
        if (!TextUtils.isEmpty(filePath)) {
            return StringHelper.newBuilderTwo(appCore.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "/")
                    .append(filePath.substring(filePath.lastIndexOf("/") + 1)).toString();
        }
        return null;
    }

    /**
     * The PDF file identifier yields the file URL directly; the reader identifier picks a
     * model-specific cloud key for PS701PRO devices and a default key for all others; unknown
     * identifiers yield null.
     */
    public static String resolveResourceKey(AppCore appCore, String applicationId) {
        if (TextUtils.isEmpty(applicationId)) {
            return null;
        }
        String deviceModel;
        switch (applicationId) {
            case "LXH_VIR_PDF_FILE":
                return appCore.fileLocator.getPdfFileUrl();
            case "LXH_VIR_PDF_READER":
                deviceModel = DeviceCompat.getModel(appCore.context);
                if (!TextUtils.isEmpty(deviceModel) && deviceModel.toUpperCase(Locale.ENGLISH).equals("PS701PRO")) {
                    return getCloudResource(appCore, "PS701PROPdfReader_APP_AND");
                }
                return getCloudResource(appCore, "A30PROPdfReader_APP_AND");
            case "LXH_VIR_SCREENRECORDER":
                return getCloudResource(appCore, "diagnosisEndoscope_APP_AND");
            case "LXH_VIR_OBDPREVIEW":
                return getCloudResource(appCore, "PADOBDPRE_APP_AND");
        }
        return null;
    }

    /**
     * Joins the package names with ";" and strips the leading separator with substring(1), so the
     * single entry is sent as "com.ralmezo.padpreview". Send failures are ignored.
     */
    public static void sendRepelTaskBroadcast(Context context) {
        StringBuilder packages = new StringBuilder();
        for (String packageName : new String[]{"com.ralmezo.padpreview"}) {
            packages.append(";").append(packageName);
        }
        String repelTasks = packages.substring(1);
        try {
            Intent intent = new Intent();
            intent.setAction("com.ralmezo.repeltask");
            intent.putExtra("repeltask", repelTasks);
            context.sendBroadcast(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * For the PDF file identifier, this reports whether the downloaded file already exists and
     * launches nothing. Other known identifiers map to a package name; an unknown identifier
     * leaves it empty and returns false.
     */
    public static boolean launchAppIfInstalled(AppCore appCore, String applicationId) {
        if (TextUtils.isEmpty(applicationId)) {
            return false;
        }
        String packageName = "";
        switch (applicationId) {
            case "LXH_VIR_PDF_FILE":
                applicationId = getDownloadFilePath(appCore, applicationId);
                return TextUtils.isEmpty(applicationId) ? false : StringHelper.fileExists(applicationId);
            case "LXH_VIR_PDF_READER":
                packageName = "com.diagnosishelper.A30ProPdfReader";
                break;
            case "LXH_VIR_SCREENRECORDER":
                packageName = "com.communication.endoscope";
                Context context = appCore.context;
                int versionCode;
                try {
                    // A missing endoscope package counts as version 0, so only versions 4 and up
                    // are launched.
                    versionCode = context.getPackageManager().getPackageInfo("com.communication.endoscope", 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionCode = 0;
                }
                if (versionCode < 4) {
                    return false;
                }
                break;
            case "LXH_VIR_OBDPREVIEW":
                packageName = "com.ralmezo.padpreview";
                break;
        }
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Context context = appCore.context;
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        // Returns true once the package is installed, even if starting the activity throws,
        // because that exception is caught.
        if ((packageInfo != null))
        {
            try {
                Intent startIntent;
                PackageManager packageManager = context.getPackageManager();
                // Prefers the package's launcher component. If there is none, it falls back to an
                // intent whose action is the package name itself. In both cases the caller's
                // package name is passed as the dependPackage extra.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent != null)
                {
                    String className = intent.getComponent().getClassName();
                    startIntent = new Intent();
                    startIntent.setAction("android.intent.action.MAIN");
                    startIntent.addCategory("android.intent.category.LAUNCHER");
                    startIntent.setFlags(270532608);
                    startIntent.setComponent(new ComponentName(packageName, className));
                    startIntent.putExtra("dependPackage", context.getPackageName());
                }
                else
                {
                    startIntent = new Intent();
                    startIntent.setAction(packageName);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("dependPackage", context.getPackageName());
                }
                context.startActivity(startIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
}
