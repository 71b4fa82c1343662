/*
 * Queries a cloud zone-rule service for whether use is allowed, and keeps the answer in a local
 * encrypted cache. A message with what 0 carries the request parameters. handleMessage sends them
 * to the service and, on a successful reply, merges the returned state and server time into the
 * record built by loadAllowInfo, then hands that record's string form to
 * productInfo.saveAllowInfo. loadAllowInfo reads and decrypts the cached JSON under a lock on
 * SettingsStore.class, falls back to a default record, and always stamps the device serial number
 * on the result. The appContext field must be set before any message arrives.
 */
package com.draronex.appcore.thirdservice;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.CryptoUtils;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.diagnostic.framework.SerialNumberProvider;
import com.draronex.settings.AppState;
import com.draronex.settings.SettingsStore;

import app.files.FileUtils;

import java.io.File;
import java.lang.reflect.Method;

public final class AreaAllowInfoHandler extends HandlerMachine
{
    /**
     * Shared application state that supplies the login session, the user culture and the service
     * address; while it or its loginResult is null, requests are dropped without a call.
     */
    public AppState appContext;

    public AreaAllowInfoHandler(String name)
    {
        super(name);
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // Only code 0 is handled; its msg.obj must be a RequestParams, or the cast throws
            // before any null check runs.
            case 0:
                AreaAllowInfoServiceResult.RequestParams requestParams = (AreaAllowInfoServiceResult.RequestParams)msg.obj;
                if (appContext != null && appContext.loginResult != null)
                {
                    AreaAllowInfoServiceResult.RequestParams requestParams1 = requestParams;
                    {
                        // Prepare service call parameters
                        CallServiceParameter params = new CallServiceParameter();
                        params.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
                        params.Invoke = "/zone_rule/ifallow";
                        params.ServiceName = "draronex.net.zonerule";
                        // Session checking is switched off for this call, yet the current login's
                        // session ID is still sent with it.
                        params.CheckSession = false;
                        params.Content = requestParams1.toFormString();
                        params.SessionID = appContext.loginResult.SessionID;
                        params.CultureInfo = appContext.productInfo.getUserProfile()
                                .getCulture();

                        // Call cloud service
                        NetPadCloudAuthService cloudService = new NetPadCloudAuthService(
                                appContext.productInfo.getModelProfile().getCloudPadServiceUri());
                        OperatingResult result = cloudService.callService(params);

                        // The reply counts only when it exists, has error code 0 and carries a
                        // non-null data object; any other outcome leaves the stored record
                        // untouched. Result is cast to AreaAllowInfoServiceResult, so a result of
                        // another type would throw here.
                        if (result != null && result.ErrorCode == 0 &&
                                result.Result != null && ((AreaAllowInfoServiceResult)result.Result).data != null)
                        {
                            // Load existing info and update it
                            AreaAllowInfoServiceResult.AllowInfo allowInfo = loadAllowInfo();
                            AreaAllowInfoServiceResult.AllowInfo newData = ((AreaAllowInfoServiceResult)result.Result).data;
                            // Only state and serverNow come from the server; usableTimes and the
                            // other cached fields keep their local values, and sno is the fresh
                            // device serial set by loadAllowInfo.
                            allowInfo.state = newData.state;
                            allowInfo.serverNow = newData.serverNow;

                            // Save updated info
                            appContext.productInfo.saveAllowInfo(allowInfo.toString());
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the current allow record from the decrypted cached JSON if it is present and parses,
     * or otherwise from a new record with 20 usable times, then tags it with this device's serial
     * number; it never returns null.
     */
    public final AreaAllowInfoServiceResult.AllowInfo loadAllowInfo()
    {
        AreaAllowInfoServiceResult.AllowInfo allowInfo;
        String cachedInfo = null;
        // Read the cached allow info from the settings directory
        synchronized (SettingsStore.class)
        {
            try
            {
                String path = new File(SettingsStore.dataDir, "areaallowinfo.json").getPath();
                String content = FileUtils.readText(new File(path), "UTF-8");
                if (!TextUtils.isEmpty(content))
                {
                    // An empty file, or a decryption that yields an empty string, is treated the
                    // same as having no cache.
                    String decoded = CryptoUtils.decryptDes(content);
                    if (!TextUtils.isEmpty(decoded))
                    {
                        cachedInfo = decoded;
                    }
                }
            }
            catch (Exception e)
            {
                // Missing or unreadable cache: fall back to defaults
            }
        }
        // A missing, unreadable, undecryptable or unparseable cache all end in the same default
        // record, so a first run yields a record with usableTimes 20.
        if (TextUtils.isEmpty(cachedInfo))
        {
            allowInfo = new AreaAllowInfoServiceResult.AllowInfo();
            allowInfo.usableTimes = 20;
        }
        else
        {
            allowInfo = AreaAllowInfoServiceResult.AllowInfo.fromJson(cachedInfo);
            if (allowInfo != null)
            {
                allowInfo.usableTimes = allowInfo.usableTimes;
            }
            else
            {
                allowInfo = new AreaAllowInfoServiceResult.AllowInfo();
                allowInfo.usableTimes = 20;
            }
        }

        Context context = AppContextProvider.getContext();
        String packageName = AppUtils.getPackageName(context);
        String serialNo = null;

        // For one specific package name, the serial is read from the system property ro.serialno
        // through reflection on android.os.SystemProperties. SerialNumberProvider's value is
        // passed as the default for when the property is unset.
        if ("com.peldatix.ECUFLASH".equals(packageName))
        {
            try
            {
                ClassLoader classLoader = context.getClassLoader();
                Class<?> systemPropsClass = classLoader.loadClass("android.os.SystemProperties");
                Method getMethod = systemPropsClass.getMethod("get", new Class[]{String.class, String.class});
                Object result = getMethod.invoke(systemPropsClass, new Object[]{new String("ro.serialno"), new String(SerialNumberProvider.getSerialNumber(context))});
                serialNo = (String) result;
            }
            catch (Exception e)
            {
                // Any failure in the reflective lookup falls back to SerialNumberProvider
                // directly.
                serialNo = SerialNumberProvider.getSerialNumber(context);
            }
        }
        else
        {
            // All other packages take the serial from DeviceCompat.
            serialNo = DeviceCompat.getSerialNo(context);
        }

        allowInfo.sno = serialNo;
        allowInfo.state = allowInfo.state;
        return allowInfo;
    }
}
