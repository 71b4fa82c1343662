/*
 * Request for the app version check, filled entirely in the constructor from the application
 * context. It gathers the device characters and ID, the app version name and code, and the package
 * suffix, which is used as both PID and ProductID. It also sets the OS version.
 */
package com.draronex.dcloud.models;

import android.os.Build;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.SystemProperties;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DeviceCompat;

import java.io.Serializable;

/** PAD 检查APP 版本参数 */
public class CheckAppVersionServiceParameter extends PadCloudWebServiceParameter implements Serializable
{
    public String Characters;
    public String ClientID;
    public String PID;
    public String ProductID;
    public String VersionName;
    public int CurrentVersion;
    public String OSVersion;

    public CheckAppVersionServiceParameter(String cultureInfo)
    {
        // CultureInfo is inherited from PadCloudWebServiceParameter.
        CultureInfo = cultureInfo;

        Characters = DeviceCompat.getCharacters(AppContextProvider.getContext());
        ClientID = DeviceCompat.getDeviceId(AppContextProvider.getContext());
        VersionName = AppUtils.getVersionName(AppContextProvider.getContext());
        CurrentVersion = AppUtils.getVersionCode(AppContextProvider.getContext());
        PID = DeviceCompat.getPackageSuffix(AppContextProvider.getContext());
        ProductID = PID;
        // Prefers the ro.product.version system property and falls back to the Android release
        // string when that property is empty.
        OSVersion = SystemProperties.get("ro.product.version");
        if (TextUtils.isEmpty(OSVersion))
            OSVersion = Build.VERSION.RELEASE;
    }
}
