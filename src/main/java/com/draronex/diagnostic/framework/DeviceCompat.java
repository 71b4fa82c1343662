/*
 * Answers device-identity questions and drives the VCI power and wire lines through broadcasts. It
 * covers device mode, model, serial number, client id, activation, screen class, MAC address and
 * API host, reading build properties, system settings and shared preferences. The identity lookups
 * first call getDeviceMode, which settles the mode once per process and caches it in deviceType;
 * their switches then branch on IntCodes.minusOne of that mode. getRegionHost picks the API host
 * from string resources, checks that it resolves over DNS and falls back to a backup or the
 * default entry. getChannel caches its choice in channelCache, and saveChannel persists it to
 * preferences.
 */
package com.draronex.diagnostic.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.diagnosis.update.IntCodes;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class DeviceCompat {

    /**
     * Device modes that getDeviceMode answers.
     */
    public static final class DeviceType {
        // Neither a vendor tablet nor a device with the OTA port setting, e.g. a phone.
        public static final int Wild = 3;
    }

    // 4 means the device mode has not been determined yet
    public static int deviceType = 4;
    /**
     * These hold the screen size read by getScreenType and stay 0 until assigned. At 0 the shorter
     * side is 0, so getScreenType answers 3 on Android 4 and 4 on Android 5.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Returns the last dot-separated segment of the package name, upper-cased with English rules.
     * For example, "com.example.tool" gives "TOOL". It returns null when the name is empty or has
     * no dot past index 0.
     */
    public static String getPackageSuffix(Context context) {
        String pkg = AppUtils.getPackageName(context);
        if (!TextUtils.isEmpty(pkg)) {
            int pos = pkg.lastIndexOf(".");
            if (pos > 0) {
                return pkg.substring(pos + 1).toUpperCase(Locale.ENGLISH);
            }
        }
        return null;
    }

    /**
     * 通过国家简码，得到API的域名
     */
    public static String getRegionHost(String countryCode, String usaHostValue) {
        Log.i("DeviceCompat", "Get channel host from config start. " + countryCode + "|" + usaHostValue);
        String resIdRef = "region_host_" + (TextUtils.isEmpty(countryCode) ? "" : countryCode.toLowerCase(Locale.ENGLISH));

        // Only whether usaHostValue is empty matters. Any non-empty value selects the backup entry
        // for the same code.
        if (!TextUtils.isEmpty(usaHostValue)) {
            resIdRef = "region_host_bk_" + (TextUtils.isEmpty(countryCode) ? "" : countryCode.toLowerCase(Locale.ENGLISH));
        }


        int resId;
        String host;
        try {
            //通过资源名获取资源ID
            resId = AppContextProvider.getContext().getResources().getIdentifier(resIdRef, "string", AppContextProvider.getContext().getPackageName());
            //通过 资源ID获取对应的文件值,API域名
            host = AppContextProvider.getContext().getString(resId);

            boolean resolved = false;
            if (!TextUtils.isEmpty(host)) {
                String address = host;
                if (address.startsWith("http://"))
                    address = address.substring(7);
                else if (address.startsWith("https://"))
                    address = address.substring(8);
                // The host counts as usable only when this blocking DNS lookup succeeds. Any
                // exception leaves resolved false.
                try {
                    InetAddress hostInfo = InetAddress.getByName(address);
                    resolved = hostInfo != null;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                }
            }

            // Only a non-backup attempt retries. With a non-empty host, that host is passed as
            // usaHostValue, so the next call reads the backup entry. Because that call has a
            // non-empty usaHostValue, it returns its host even when unresolved.
            if (!resolved && TextUtils.isEmpty(usaHostValue)) {
                return getRegionHost(countryCode, host);
            }
        } catch (Resources.NotFoundException e) {
            // getIdentifier returns 0 for an unknown resource name, and getString(0) then throws
            // Resources.NotFoundException. A region or backup entry with no resource therefore
            // lands here.
            Log.i("DeviceCompat", "Get channel host from config fail. " + countryCode + "|" + usaHostValue);
            // The empty code itself has no host: nothing is left to fall back to.
            if (TextUtils.isEmpty(countryCode) && TextUtils.isEmpty(usaHostValue)) {
                return "";
            }
            // Retries with the codeless default entry; for example, a missing "region_host_bk_us"
            // falls back to "region_host_". If that entry is missing too, the call answers ""
            // through the branch above.
            return getRegionHost("", "");
        }
        if (!host.startsWith("https://"))
            host = "https://" + host;
        Log.i("DeviceCompat", "Get channel host from config success. " + countryCode + "|" + host + "|" + usaHostValue);
        return host;
    }

    /**
     * getChannel fills this on its first call and returns the same object on later calls.
     */
    public static ChannelInfo channelCache;

    /**
     * On first call, builds the channel from the "Channel" preferences section, with "N" holding
     * the name and "H" the host. When the stored pair is incomplete, it derives a name and
     * resolves its host through getRegionHost, without saving the result.
     */
    public static ChannelInfo getChannel() {
        if (channelCache == null) {
            channelCache = new ChannelInfo();
            channelCache.name = SharedPrefsCache.getInstance("Channel").prefs.getString("N", null);
            channelCache.host = SharedPrefsCache.getInstance("Channel").prefs.getString("H", null);
            // The stored pair is used only when a name exists and the host is non-empty. An empty
            // stored name still counts.
            if (channelCache.name != null && !TextUtils.isEmpty(channelCache.host))
                channelCache.isFromCache = true;
            else {
                channelCache.isFromCache = false;
                // On this path the name starts as "US" and is cleared only for an activated device
                // without the alternate-channel flag. For example, an activated device with "A" =
                // 1 keeps "US" and so reads "region_host_us". Every other case uses the codeless
                // default.
                if (AppUtils.isSmartBt()) {
                    channelCache.name = "US";
                    if (isActivated(AppContextProvider.getContext())) {
                        if (!isAlternateChannel()) {
                            channelCache.name = "";
                        }
                    }
                } else {
                    channelCache.name = "";
                }
                channelCache.host = getRegionHost(channelCache.name, "");
            }
        }

        if (!TextUtils.isEmpty(channelCache.host) && !channelCache.host.startsWith("https://"))
            channelCache.host = "https://" + channelCache.host;
        return channelCache;
    }

    /**
     * Persists name and host under "N" and "H", so getChannel reads them whenever channelCache is
     * still empty. A null channel writes nothing.
     */
    public static void saveChannel(ChannelInfo channel) {
        if (channel != null) {
            SharedPrefsCache.getInstance("Channel").putString("N", channel.name);
            SharedPrefsCache.getInstance("Channel").putString("H", channel.host);
        }
    }

    /**
     * True only when the "A" integer in the "Channel" section is exactly 1. A missing key reads as
     * 0.
     */
    public static boolean isAlternateChannel() {
        return SharedPrefsCache.getInstance("Channel").prefs.getInt("A", 0) == 1;
    }

    /**
     * True when either the product or the system model property equals the fixed model name,
     * ignoring case.
     */
    public static boolean isF500Model() {
        String mkt = SystemProperties.get("ro.product.product.model");
        String sys = SystemProperties.get("ro.product.system.model");
        return (!TextUtils.isEmpty(mkt) && mkt.equalsIgnoreCase("F500")) ||
                (!TextUtils.isEmpty(sys) && sys.equalsIgnoreCase("F500"));
    }

    /**
     * True when the characters string contains "VCI". Case 0 reads the build property and case 1
     * the system setting. Any other value of IntCodes.minusOne on the device mode answers false.
     */
    public static boolean isVciDevice(Context context) {
        boolean result;
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0: {
                String value = SystemProperties.get("ro.product.characters");
                result = !TextUtils.isEmpty(value) && value.indexOf("VCI") > -1;
                break;
            }
            case 1: {
                String value = Settings.System.getString(context.getContentResolver(), "draronex_characters");
                if (TextUtils.isEmpty(value)) value = "";
                result = !TextUtils.isEmpty(value) && value.indexOf("VCI") > -1;
                break;
            }
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Runs only on devices that isVciDevice accepts. It broadcasts two set requests with onoff
     * "0": first for the 5 V enable line, then for the power control line.
     */
    public static void powerOffVci(Context context) //断电
    {
        if (DeviceCompat.isVciDevice(context)) {
            Log.d("DeviceCompat", ">>>>>>>>>>>>>>>>>>>>>>powerOffVCI");
            Intent fiveVoltIntent = new Intent("com.langren.vci");
            fiveVoltIntent.putExtra("name", "vci_5v_en");
            fiveVoltIntent.putExtra("onoff", "0");
            fiveVoltIntent.putExtra("set_or_get", "set");
            context.sendBroadcast(fiveVoltIntent);
            Intent powerIntent = new Intent("com.langren.vci");
            powerIntent.putExtra("name", "vci_power_ctrl");
            powerIntent.putExtra("onoff", "0");
            powerIntent.putExtra("set_or_get", "set");
            context.sendBroadcast(powerIntent);
        }

    }

    /**
     * Sends the same two set requests as powerOffVci, in the same order, but with onoff "1" and
     * without checking isVciDevice.
     */
    public static void powerOnVci(Context context) //上电
    {
        Intent fiveVoltIntent = new Intent("com.langren.vci");
        fiveVoltIntent.putExtra("name", "vci_5v_en");
        fiveVoltIntent.putExtra("onoff", "1");
        fiveVoltIntent.putExtra("set_or_get", "set");
        context.sendBroadcast(fiveVoltIntent);
        Intent powerIntent = new Intent("com.langren.vci");
        powerIntent.putExtra("name", "vci_power_ctrl");
        powerIntent.putExtra("onoff", "1");
        powerIntent.putExtra("set_or_get", "set");
        context.sendBroadcast(powerIntent);
    }

    /**
     * Sets the boot line to 0, then drives RTS to the requested level. It inverts RTS after 10 ms,
     * restores it after another 10 ms, and then calls DataUtils.sleepQuietly(1000). For example,
     * rts true sends RTS 1, 0, 1. The calling thread is blocked through all of these waits.
     */
    public static void pulseWireRts(Context context, boolean rts) {   //rts 高电平
        //先boot,然后再来拉动rts
        Intent bootIntent = new Intent("com.langren.vci");
        bootIntent.putExtra("name", "vci_wire_boot");
        bootIntent.putExtra("onoff", "0");
        bootIntent.putExtra("set_or_get", "set");
        context.sendBroadcast(bootIntent);

        Intent rtsIntent = new Intent("com.langren.vci");
        rtsIntent.putExtra("name", "vci_wire_rts");
        rtsIntent.putExtra("onoff", rts ? "1" : "0");
        rtsIntent.putExtra("set_or_get", "set");
        context.sendBroadcast(rtsIntent);

        SystemClock.sleep(10);

        Intent invertedRtsIntent = new Intent("com.langren.vci");
        invertedRtsIntent.putExtra("name", "vci_wire_rts");
        invertedRtsIntent.putExtra("onoff", rts ? "0" : "1");
        invertedRtsIntent.putExtra("set_or_get", "set");
        context.sendBroadcast(invertedRtsIntent);

        SystemClock.sleep(10);

        Intent restoredRtsIntent = new Intent("com.langren.vci");
        restoredRtsIntent.putExtra("name", "vci_wire_rts");
        restoredRtsIntent.putExtra("onoff", rts ? "1" : "0");
        restoredRtsIntent.putExtra("set_or_get", "set");
        context.sendBroadcast(restoredRtsIntent);

        DataUtils.sleepQuietly(1000);
    }

    /**
     * Stores VCI details only for a non-empty type other than "00", with the type upper-cased. A
     * model of "-1" and a boot value of -1 are skipped, and a null model is stored as "". The
     * version is written under both "vciVersion" and "vci".
     */
    public static void recordVciInfo(String vciType, String vciModel, int vciVersion, int vciBoot) {
        if (!TextUtils.isEmpty(vciType) && !vciType.equals("00")) {
            // The values go to the shared preferences store, in its "Version" section.
            SettingsDispatcher collector = SettingsDispatcher.getInstance();
            collector.prefsName = "Version";
            collector.putValue(vciType.toUpperCase(Locale.ENGLISH), "vciType");
            collector.putValue(vciVersion, "vciVersion");
            if (!"-1".equals(vciModel)) {
                collector.putValue(vciModel == null ? "" : vciModel, "vciModel");
            }
            if (vciBoot != -1) {
                collector.putValue(vciBoot, "vciBoot");
            }
            collector.putValue(vciVersion, "vci");
        }
    }

    /**
     * Returns "Android " plus the release, e.g. "Android 9", when the ro.build.product property is
     * empty. Otherwise it returns the ro.product.version property unchanged.
     */
    public static String getSystemVersion() {
        if (TextUtils.isEmpty(SystemProperties.get("ro.build.product"))) {
            return "Android " + android.os.Build.VERSION.RELEASE;
        } else {
            return SystemProperties.get("ro.product.version");
        }
    }

    /**
     * Case 0 returns the build property and case 1 the system setting, or "" if that is empty.
     * Every other value gives "".
     */
    public static String getCharacters(Context context) {
        String value;
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0:
                value = SystemProperties.get("ro.product.characters");
                break;
            case 1:
                value = Settings.System.getString(context.getContentResolver(), "draronex_characters");
                if (TextUtils.isEmpty(value)) value = "";
                break;
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * Cases 0 and 2 use Build.MODEL. Case 1 prefers the device-type system setting and falls back
     * to Build.MODEL when it is empty. Other values give "".
     */
    public static String getModel(Context context) {
        String value;
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0:
                value = Build.MODEL;
                break;
            case 1:
                value = Settings.System.getString(context.getContentResolver(), "draronex_devicetype");
                if (TextUtils.isEmpty(value)) value = Build.MODEL;
                break;
            case 2:
                value = Build.MODEL;
                break;
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * The fixed package name returns a fixed id before the mode is read. Otherwise, case 0 takes
     * the device-id system setting and falls back to the client id in preferences. Case 1 takes
     * the setting or "", and case 2 takes the preferences client id.
     */
    public static String getDeviceId(Context context) {
        if ("com.peldatix.ECUFLASH".equals(AppUtils.getPackageName(context))) {
            return "UFK5UUzyyBAIf+gRk5W0OA==";
        }

        String value;
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0: {
                value = Settings.System.getString(context.getContentResolver(), "draronex_deviceid");
                if (TextUtils.isEmpty(value)) {
                    value = PrefsIdentity.getClientId(context);
                } else if ("com.peldatix.ECUFLASH".equals(AppUtils.getPackageName(context))) {
                    value = "UFK5UUzyyBAIf+gRk5W0OA==";
                }
                break;
            }
            case 1: {
                if ("com.peldatix.ECUFLASH".equals(AppUtils.getPackageName(context))) {
                    value = "UFK5UUzyyBAIf+gRk5W0OA==";
                } else {
                    value = Settings.System.getString(context.getContentResolver(), "draronex_deviceid");
                    if (TextUtils.isEmpty(value)) value = "";
                }
                break;
            }
            case 2: {
                value = PrefsIdentity.getClientId(context);
                break;
            }
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * Case 0 asks SerialNumberProvider, which tries the setting and then preferences. Case 1 reads
     * only the setting, and case 2 only the preferences copy. Other values give "".
     */
    public static String getSerialNo(Context context) {
        String value;
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0:
                value = SerialNumberProvider.getSerialNumber(context);
                break;
            case 1: {
                value = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
                if (TextUtils.isEmpty(value)) value = "";
                break;
            }
            case 2:
                value = PrefsIdentity.getSerialNo(context);
                break;
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * In case 0, the serial number is written to preferences only when the system setting is
     * empty, because getSerialNo prefers the setting when present. Case 2 always writes it, and
     * other cases write nothing.
     */
    public static void saveSerialNo(Context context, String serialNo) {
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0: {
                String value = Settings.System.getString(context.getContentResolver(), "draronex_serialno");
                if (TextUtils.isEmpty(value)) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
                    editor.putString("SerialNo", serialNo);
                    // apply() queues an asynchronous write, while commit() writes synchronously
                    // and returns once the write completes.
                    editor.apply();
                    editor.commit();
                }
                break;
            }
            case 2: {
                SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
                editor.putString("SerialNo", serialNo);
                editor.apply();
                editor.commit();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Follows the same rule as saveSerialNo, but for the client id. Case 0 writes only when the
     * device-id setting is empty, and case 2 always writes. With no default branch, other cases
     * write nothing.
     */
    public static void saveClientId(Context context, String clientId) {
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0: {
                String value = Settings.System.getString(context.getContentResolver(), "draronex_deviceid");
                if (TextUtils.isEmpty(value)) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
                    editor.putString("ClientID", clientId);
                    editor.apply();
                    editor.commit();
                }
                break;
            }
            case 2: {
                SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit();
                editor.putString("ClientID", clientId);
                editor.apply();
                editor.commit();
                break;
            }
        }
    }

    /**
     * The fixed package name counts as activated. Case 0 is activated by a stored client id, or
     * failing that by a positive "isactivated" setting. Case 1 relies only on the setting. Case 2
     * needs a client id that is neither empty nor the text "null", and other values are not
     * activated.
     */
    public static boolean isActivated(Context context) {
        if ("com.peldatix.ECUFLASH".equals(AppUtils.getPackageName(context))) {
            return true;
        }
        boolean result;
        switch (IntCodes.minusOne(getDeviceMode(context))) {
            case 0: {
                String clientId = PrefsIdentity.getClientId(context);
                if (TextUtils.isEmpty(clientId)) {
                    int isactivated = 0;
                    // A missing or non-integer setting throws SettingNotFoundException and leaves
                    // isactivated at 0, which means not activated.
                    try {
                        isactivated = Settings.System.getInt(context.getContentResolver(), "draronex_isactivated");
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    result = isactivated > 0;
                } else {
                    result = true;
                }
                break;
            }
            case 1: {
                int isactivated = 0;
                try {
                    isactivated = Settings.System.getInt(context.getContentResolver(), "draronex_isactivated");
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                result = isactivated > 0;
                break;
            }
            case 2: {
                String clientId = PrefsIdentity.getClientId(context);
                result = !TextUtils.isEmpty(clientId) && !clientId.equals("null");
                break;
            }
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Maps the device to a screen class code. DeviceType.Wild gives 8 and three listed models give
     * 7. Otherwise the code depends on the Android release and the shorter side of screenWidth and
     * screenHeight. Release "5.1" at 1280x800 has shorter side 800 and gives 7. Release "4.4" at
     * 1024x768 gives 2. Release "10" starts with neither digit and gives 8.
     */
    public static int getScreenType(Context context) {

        if (getDeviceMode(context) == DeviceType.Wild)
            return 8;
        // Each comparison calls getModel again, re-reading the mode and, in case 1, the system
        // setting.
        if (getModel(context).equals("E600S") || getModel(context).equals("H6D")
                || getModel(context).equals("A80PRO"))
            return 7;
        int screenType = 8;//default
        String versionRelease = Build.VERSION.RELEASE;

        int minWidthHeight = Math.min(screenWidth, screenHeight);
        int maxWidthHeight = Math.max(screenWidth, screenHeight);
        if (versionRelease.startsWith("4")) {
            switch (minWidthHeight) {
                case 600:
                    screenType = 1;
                    break;
                case 768:
                    screenType = 2;
                    break;
                default:
                    screenType = 3;
                    break;
            }
        } else if (versionRelease.startsWith("5")) {
            switch (minWidthHeight) {
                case 800:
                    screenType = 7;
                    break;
                case 600:
                    screenType = 5;
                    break;
                case 768:
                    screenType = 6;
                    break;
                default:
                    // On Android 5, any other shorter side splits at 600: 480 gives 4 and 1080
                    // gives 7.
                    if (minWidthHeight < 600)
                        screenType = 4;
                    else
                        screenType = 7;
                    break;
            }
        } else {
            screenType = 8;
        }

        return screenType;
    }

    /**
     * Settles the device mode once per process and caches it in deviceType. The method is
     * synchronized so concurrent first calls agree. While AppState.state.enabled is set, it
     * answers 3 without touching the cache. Otherwise, an integer OTA port setting gives 2, a
     * manufacturer property equal to the fixed name gives 1, and anything else gives 3.
     */
    public static synchronized int getDeviceMode(Context context) {
        if (AppState.state.enabled) {
            return 3;
        }

        if (deviceType == 4) {
            try {
                // The value itself is ignored; only success matters. getInt throws
                // SettingNotFoundException when the setting is missing or not an integer.
                Settings.System.getInt(context.getContentResolver(), "draronex_otaport");
                deviceType = 2;
            } catch (Settings.SettingNotFoundException e) {
                if ("ralmezo".equals(SystemProperties.get("ro.product.manufacturer").toLowerCase())) {
                    deviceType = 1;
                } else {
                    deviceType = 3;
                }
            }
        }

        return deviceType;
    }

    /**
     * Returns the hardware address of the interface named wlan0 as upper-case hex without
     * separators. For example, bytes 0A 1B 2C 3D 4E 5F give "0A1B2C3D4E5F". It answers "" when
     * interfaces cannot be listed or no wlan0 address is found.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress() {

        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (interfaces == null || interfaces.size() == 0)
            return "";

        for (NetworkInterface nif : interfaces) {
            if (nif.getName().equalsIgnoreCase("wlan0")) {

                byte[] macBytes = null;
                try {
                    macBytes = nif.getHardwareAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                if (macBytes == null || macBytes.length == 0)
                    continue;
                StringBuilder builder = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a negative byte as its unsigned value, so 0xAB gives "AB".
                    builder.append(String.format(Locale.ENGLISH, "%02X:", b));
                }

                if (builder.length() > 0)
                    builder.deleteCharAt(builder.length() - 1);
                String macAddress = builder.toString();
                if (TextUtils.isEmpty(macAddress))
                    continue;
                return macAddress.trim().replace(":", "");
            }
        }
        return "";
    }
}
