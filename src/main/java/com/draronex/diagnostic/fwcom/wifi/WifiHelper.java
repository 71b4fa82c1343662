/*
 * Wraps the platform WifiManager to add, enable, disable and remove saved Wi-Fi networks and to
 * report state, signal level and scan results. Callers build a WifiConfiguration from an SSID,
 * password and cipher type, drop any saved entry with the same quoted SSID, add it and enable it
 * with other networks disabled. A BroadcastReceiver, registered by registerReceiver and released
 * by unregisterReceiver or finish, forwards network state changes to an IWifiConnectState callback
 * and scan results to a WifiScanCallback. wifiConfigurationList is a cached copy of the saved
 * networks, refreshed by the network id check and filled lazily by the saved-SSID lookup.
 */
package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class WifiHelper {

    //连接状态回调接口
    public interface IWifiConnectState{
        /**
         * Receives each NetworkInfo.State, such as CONNECTED or DISCONNECTED, carried by a network
         * state change broadcast while the receiver is registered.
         */
        void Callback(NetworkInfo.State state);
    }

    /**
     * WifiCipherType wifi连接方式
     *
     */
    public enum WifiCipherType {
        NONE,
        IEEE8021XEAP,
        WEP,
        WPA,
        WPA2,
        WPAWPA2;
    }

    private Context context;
    private WifiManager wifiManager;
    /**
     * Cached saved networks; null until configurationNetWorkIdCheck or isWifiConfigurationSaved
     * fetches it, and isWifiConfigurationSaved does not refresh it once it is set.
     */
    private List<WifiConfiguration> wifiConfigurationList;
    /**
     * Last scan list read by getConnectedWifiLevel.
     */
    private List<ScanResult> scanResultList;

    public interface WifiScanCallback {
        void Callback(List<ScanResult> results);
    }

    public WifiHelper(Context context) {
        this.context = context;
        // new Handler() binds to the Looper of the constructing thread, so the helper must be
        // created on a thread that has one, such as the main thread.
        handler = new Handler();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        isRegisterReceiver = false;
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {
        public WifiBroadcastReceiver() {
            super();
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            Log.e("--log--", "接收到wifi广播:" + intent.getAction());
            List<ScanResult> results;
            // Scan result broadcasts and any action not matched below both push the current scan
            // list to the scan callback, but only if one is set.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                results = wifiManager.getScanResults();
                if (null != callback) {
                    callback.Callback(results);
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The extra carries the NetworkInfo whose state is passed to the connect-state
                // callback stored by addNetWorkAndConnect(String, ...).
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != info) {
                    NetworkInfo.State state = info.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    Log.e("TAG", "isConnected:" + isConnected);
                    if(ConnectState != null){
                        ConnectState.Callback(state);
                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
            } else {
                // Reached for the Wi-Fi state, connectivity and supplicant connection broadcasts
                // in the filter.
                results = wifiManager.getScanResults();
                if (null != callback) {
                    callback.Callback(results);
                }
            }
        }
    }

    private android.net.wifi.WifiManager.WifiLock wifiLock;

    private WifiBroadcastReceiver receiver = null;
    private WifiScanCallback callback = null;
    private IWifiConnectState ConnectState = null;
    Handler handler = null;
    /**
     * Public flag raised when a named network is added and connected.
     */
    public boolean isshowError = false;
    /**
     * Guards unregistering so unregisterReceiver and finish can each be called repeatedly without
     * unregistering the receiver twice.
     */
    boolean isRegisterReceiver = false;

    public void registerReceiver() {
        receiver = new WifiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // The filter has no SCAN_RESULTS_AVAILABLE_ACTION, so scan results reach the callback
        // through the fallback branch of onReceive. Each call stores a fresh receiver, which
        // unregisterReceiver or finish later releases.
        isRegisterReceiver = true;
        context.registerReceiver(receiver, intentFilter);
    }

    public void unregisterReceiver() {
        callback = null;
        if (null != receiver && isRegisterReceiver) {
            context.unregisterReceiver(receiver);
            isRegisterReceiver = false;
        }
    }

    /**
     * 连接Wi-Fi
     */
    public boolean WifiConnect(String SSID, String Password) {
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        WifiConfiguration wifiConfiguration = null;
        if (null != wifiConfigurations) {
            for (WifiConfiguration config : wifiConfigurations) {
                // Saved SSIDs are stored in quotes, so they are stripped before comparing; a saved
                // "Lab" matches an SSID argument of Lab.
                if (config.SSID.replace("\"", "").equals(SSID)) {
                    wifiConfiguration = config;
                    break;
                }
            }
        }

        if (null != wifiConfiguration) {
            // Passing true enables this network and disables every other saved one so the device
            // switches to it.
            return wifiManager.enableNetwork(wifiConfiguration.networkId, true);
        }
        // With no saved match the network is always added as WPA2 with the given password.
        WifiConfiguration newConfig = createWifiConfiguration(SSID, Password, WifiCipherType.WPA2);
        int netId = wifiManager.addNetwork(newConfig);
        return wifiManager.enableNetwork(netId, true);
    }


    /*
     * 获取当前 Wi-Fi 的硬件加密方式
     */
    public static WifiCipherType getType(ScanResult scanResult) {
        if (scanResult == null) return WifiCipherType.NONE;
        String capabilities = scanResult.capabilities;
        if (capabilities == null || capabilities.isEmpty()) {
            return WifiCipherType.NONE;
        }
        // Order matters: any PSK token wins over the rest, so [WPA2-PSK-CCMP][ESS] gives WPA2,
        // [WPA2-EAP-CCMP][ESS] gives IEEE8021XEAP, [WEP][ESS] gives WEP and [ESS] alone gives
        // NONE. Plain WPA-PSK is also reported as WPA2, so WPA is never returned.
        if (capabilities.contains("WPA-PSK") || capabilities.contains("WPA2-PSK")) {
            return WifiCipherType.WPA2;
        } else if (capabilities.contains("WPA2-EAP")) {
            return WifiCipherType.IEEE8021XEAP;
        } else if (capabilities.contains("WEP")) {
            return WifiCipherType.WEP;
        } else if (capabilities.contains("ESS")) {
            return WifiCipherType.NONE; //不加密
        }
        return WifiCipherType.NONE;
    }

    /*
     * 获取当前的 Wi-Fi 状态
     */
    public int getWifiState() {
        if (null != wifiManager) {
            return wifiManager.getWifiState();
        }
        // Returns 0 when no WifiManager was obtained.
        return 0;
    }

    /*
     * get all saved wifi configurations.
     */
    public List<WifiConfiguration> getSavedWifiConfiguration() {
        // Returns the cached list, which is null before any lookup has fetched it.
        return wifiConfigurationList;
    }

    /*
     * connect configuration.
     */
    public boolean connetionConfiguration(int selectId) {
        // The check also refreshes wifiConfigurationList from the system, and an id that matches
        // no saved network returns false without calling enableNetwork.
        if (configurationNetWorkIdCheck(selectId)) {
            WifiManager _wifimanager = wifiManager;
            if (null != _wifimanager) {
                return _wifimanager.enableNetwork(selectId, true);
            }
        }
        return false;
    }

    /*
     * verify netWorkId is available.
     */
    private boolean configurationNetWorkIdCheck(int netWorkId) {
        wifiConfigurationList = wifiManager.getConfiguredNetworks();
        if (null == wifiConfigurationList) {
            return false;
        }
        Iterator<WifiConfiguration> iterator = wifiConfigurationList.iterator();
        while (iterator.hasNext()) {
            WifiConfiguration configuration = iterator.next();
            if (configuration.networkId == netWorkId) {
                return true;
            }
        }
        return false;
    }

    /*
     * disconnect configuration.
     */
    public void disconnectionConfiguration(int netWorkId) {
        wifiManager.disableNetwork(netWorkId);
        wifiManager.disconnect();
    }

    /**
     * return current wifi connection information.
     */
    public WifiInfo getWifiConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * addNetwork
     */
    public int addNetWork(WifiConfiguration _wifiConfiguration) {
        if (null != _wifiConfiguration) {
            WifiManager _wifiManager = wifiManager;
            if (null != _wifiManager) {
                return _wifiManager.addNetwork(_wifiConfiguration);
            }
        }
        // -255 marks a null configuration or a missing WifiManager; when addNetwork itself fails,
        // it returns the platform's -1, which is passed on unchanged.
        return -255;
    }

    /**
     * addNetwork
     */
    public boolean addNetWorkAndConnect(WifiConfiguration _wifiConfiguration) {
        int netWorkId = addNetWork(_wifiConfiguration);
        // A -1 from a failed add still reaches connetionConfiguration, where the id check finds no
        // saved network and returns false.
        if (netWorkId != -255) {
            return connetionConfiguration(netWorkId);
        }
        return false;
    }

    public int getConnectedWifiLevel() {
        WifiInfo info = getWifiConnectionInfo();
        // Stays 1 when there is no connection info, no scan list or no scan entry with the
        // connected SSID.
        int level = 1;
        if (info != null) {
            String ssid = info.getSSID();
            scanResultList = wifiManager.getScanResults();
            if (scanResultList != null) {
                for (ScanResult scanResult : scanResultList) {
                    String scanSSid = scanResult.SSID;
                    // getSSID returns the name in quotes, so both sides are stripped; a match
                    // takes that entry's level, which the platform reports in dBm, for example
                    // -55.
                    if (scanSSid.replace("\"", "").equals(ssid.replace("\"", ""))) {
                        level = scanResult.level;
                        break;
                    }
                }
            }
        }
        return level;
    }

    /**
     * removeNetWork
     */
    public void remoteNetWork(int netWorkId) {
        WifiManager _wifimanager = wifiManager;
        if (null != _wifimanager) {
            _wifimanager.removeNetwork(netWorkId);
        }
    }

    /**
     * Unlike unregisterReceiver, this keeps the scan callback.
     */
    public void finish() {
        if (null != receiver && isRegisterReceiver) {
            context.unregisterReceiver(receiver);
            isRegisterReceiver = false;
        }
    }


    /**
     * 添加指定网络
     */
    public boolean addNetWorkAndConnect(String SSID, String Password, WifiCipherType cipherType, IWifiConnectState ConnectState) {
        if (null != wifiManager && null != cipherType) {
            // Stored so the receiver forwards later network state changes from this connection
            // attempt to the caller.
            this.ConnectState =  ConnectState;

            WifiConfiguration wifiConfig = createWifiConfiguration(SSID, Password, cipherType);
            // The built config carries the quoted SSID, the same form as saved entries, so an old
            // entry for the same network is removed and replaced by the new password and cipher
            // settings.
            WifiConfiguration _wifiConfiguration = isWifiConfigurationSaved(wifiConfig);
            if(null != _wifiConfiguration){
                wifiManager.removeNetwork(_wifiConfiguration.networkId);
            }
            isshowError = true;
            return addNetWorkAndConnect(wifiConfig);
        }
        return false;
    }

    /*
     * 查询是否存在保存的配置文件.
     */
    private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration config) {
        // The list is fetched only when no cache exists; after that the cached copy is searched.
        if(wifiConfigurationList == null){
            wifiConfigurationList = wifiManager.getConfiguredNetworks();
        }
        Iterator<WifiConfiguration> iterator = wifiConfigurationList.iterator();
        while (iterator.hasNext()) {
            WifiConfiguration configuration = iterator.next();
            // Both SSIDs are compared in their quoted form.
            if (configuration.SSID.equals(config.SSID)) {
                return configuration;
            }
        }
        return null;
    }

    public WifiConfiguration createWifiConfiguration(String SSID, String Password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        // The bit sets start cleared so only the flags set below for the chosen type are allowed.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes, and the passphrase
        // below is wrapped the same way.
        config.SSID = "\"" + SSID + "\"";
        switch (type) {
            case NONE: // 开放网络
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case IEEE8021XEAP:
                break;
            case WEP: // 此处需要修改
                break;
            case WPA: // 高级的wifi加密连接模式
                config.preSharedKey = "\"" + Password + "\"";
                config.hiddenSSID = true;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA); //For WPA
                config.status = WifiConfiguration.Status.ENABLED;
                break;
            // WPA2 allows both TKIP and CCMP ciphers over the RSN protocol with a pre-shared key.
            case WPA2: // 另外一种wifi加密连接模式
                config.preSharedKey = "\"" + Password + "\"";
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);; //For CCMP
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); //For CCMP
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN); //For RSN
                config.status = WifiConfiguration.Status.ENABLED;
                break;
            default:
                return null;
        }
        return config;
    }
}
