/*
 * Keeps diagnostic package operations fetched from a cloud client-config service and uses them to
 * trim the vehicle menu tree. syncClientConfig fetches the config and stores supported cultures in
 * the "CCCulture" shared preferences. It also writes package operations DES-encrypted to
 * client.json and updates the in-memory localPkgConfigs at the same time. getLocalPkgConfig lazily
 * reads and decrypts that file and returns the inner map under one key; pruneVehicleNodes removes
 * menu nodes whose operation is delete, hide or expire. syncedConfigHashes holds an MD5 of the
 * whole fetched config per section, so an unchanged config is not rewritten.
 */
package com.draronex.settings;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.CryptoUtils;
import com.draronex.dcloud.DiagConfigService;
import com.draronex.dcloud.models.ClientConfig;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.CollectionUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.Defaults;
import com.draronex.diagnostic.framework.SharedPrefsCache;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import app.comm.CallbackAdapter;
import app.diagnosis.storage.ProfilePaths;
import app.files.FileUtils;
import app.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ClientConfigManager {

    // localPkgConfigs: {"locale", {"pkgId": "OperTyp"} }
    public static Map localPkgConfigs;
    /**
     * Maps a section name, "SuptCultures" or "DiagPkgConfigs", to the MD5 hex of the fetched
     * config last applied for it; both sections hash the same whole config.
     */
    public static HashMap syncedConfigHashes;

    /**
     * Once localPkgConfigs is set the file is not read again; a missing or empty file leaves it
     * null, so the read is tried again on the next call. Returns null for an empty key, a missing
     * entry, or any exception during read, decrypt or parse.
     */
    public static synchronized Map getLocalPkgConfig(String productId) {
        try {
            Map _pkgConfigs;
            if (localPkgConfigs == null) {
                String path = ProfilePaths.profileFile(AppContextProvider.getContext(), "client.json");
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    String text = FileUtils.readText(new File(path), "UTF-8");
                    if (!TextUtils.isEmpty(text)) {
                        String decryptedText = CryptoUtils.decryptDes(text);
                        // The file holds a JSON object of string keys to maps of package id to
                        // operation type, the same shape that syncClientConfig writes.
                        localPkgConfigs = JSON.parseObject(decryptedText, new TypeReference<Map<String, Map<String, String>>>() {
                        });
                    }
                }
                Log.i("CCfg", "-----local pkg config load completed.");
            }
            if (localPkgConfigs != null && !TextUtils.isEmpty(productId)) {
                _pkgConfigs = (Map) localPkgConfigs.get(productId);
                if (CollectionUtils.isEmptyMap(_pkgConfigs)) {
                    Log.i("CCfg", "-----local pkg config for " + productId + " is null.");
                } else {
                    Log.i("CCfg", "-----local pkg config for " + productId + " size " + _pkgConfigs.size());
                }
                return _pkgConfigs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 重建选择车型后菜单树, 根据云端配置隐藏不可见功能
    public static void pruneVehicleNodes(DiagnosticPackageMenuNode node, String productKey) {
        if (node == null) {
            return;
        }
        // Collects the package ids whose operation is delete, hide or expire; any other operation
        // keeps the node. With no config for productKey, nothing is removed.
        Map pkgConfig = getLocalPkgConfig(productKey);
        ArrayList pkgIdList = new ArrayList();
        if (CollectionUtils.isEmptyMap(pkgConfig)) {
            pkgIdList = null;
        } else {
            for (Map.Entry entry : (Set<Map.Entry>) pkgConfig.entrySet()) {
                if (TextUtils.equals((String) entry.getValue(), "delete")
                        || TextUtils.equals((String) entry.getValue(), "hide")
                        || TextUtils.equals((String) entry.getValue(), "expire")) {
                    pkgIdList.add((String) entry.getKey());
                }
            }
            Log.i("CCfg", "-----rebuild vehicle node required pkgIds: " + pkgIdList.size());
        }
        if (pkgIdList != null && pkgIdList.size() != 0) {
            Iterator iterator = pkgIdList.iterator();
            while (iterator.hasNext()) {
                // Each matching node is detached from its parent; a node without a parent is left
                // in place.
                DiagnosticPackageMenuNode packageNodeFromNode = DiagnosticPackageManager.getPackageNodeFromNode(node, (String) iterator.next());
                if (packageNodeFromNode == null) {
                    continue;
                }
                DiagnosticPackageMenuNode parent = packageNodeFromNode.getParent();
                if (parent == null) {
                    continue;
                }
                parent.getChildren().remove(packageNodeFromNode);
                // If that emptied the parent, the parent is also removed from the grandparent,
                // collapsing only one level. A parent without its own parent raises an exception
                // that is caught here, and that parent stays in the tree.
                if (parent.getChildren().size() == 0) {
                    try {
                        parent.getParent().getChildren().remove(parent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns false when there is no state, no network, or the service call fails or has no
     * result. Otherwise it returns true, including when saving package configs fails. The same MD5
     * of the serialized config gates both sections. Cultures and package configs are each
     * rewritten only when the fetched config differs from the one last applied for that section.
     */
    public static boolean syncClientConfig(AppState state, CallbackAdapter callback) {
        if (state == null || !state.networkAvailable) {
            return false;
        }
        OperatingResult clientConfig = new DiagConfigService(state.productInfo.getModelProfile().getCloudPadServiceUri()).getClientConfig();
        if (clientConfig == null || !clientConfig.isSuccess() || clientConfig.Result == null) {
            Log.i("CCfg", "-----sync client config error, " + (clientConfig != null ? Integer.valueOf(clientConfig.ErrorCode) : "N/A"));
            return false;
        }
        Log.i("CCfg", "-----sync client config success.");
        ClientConfig result = (ClientConfig) clientConfig.Result;
        if (result != null) {
            int defaultValue = Defaults.DEFAULT_VALUE;
            Locale locale = Locale.ENGLISH;
            // Because the hash covers the whole config, a change in the cultures alone also causes
            // client.json to be rewritten.
            String hexadecimal = FileUtils.md5String(JSON.toJSONString(result));
            if (syncedConfigHashes == null || syncedConfigHashes.size() == 0) {
                syncedConfigHashes = new HashMap();
            }
            if (TextUtils.equals(hexadecimal, (CharSequence) syncedConfigHashes.get("SuptCultures"))) {
                AppLog.warning("%s.SaveSuptCultures:Skip=>%s", "CCfg.SaveClientConfig", hexadecimal);
            } else {
                // The culture preferences are cleared before refilling, so ids missing from the
                // new config are dropped and an empty list leaves them empty. Each culture stores
                // its code under its id.
                SharedPrefsCache.getInstance("CCCulture").prefs.edit().clear().apply();
                if (CollectionUtils.isEmptyList(result.suptCultures)) {
                    Log.i("CCfg", "-----client config empty, clear local culture config.");
                } else {
                    for (ClientConfig.SuptCulture suptCulture : result.suptCultures) {
                        SharedPrefsCache.getInstance("CCCulture").putString(suptCulture.id, suptCulture.code);
                    }
                    Log.i("CCfg", "-----client config success, update local culture config.");
                }
                syncedConfigHashes.put("SuptCultures", hexadecimal);
                AppLog.info("%s.SaveSuptCultures:Success=>%s", "CCfg.SaveClientConfig", hexadecimal);
            }
            if (TextUtils.equals(hexadecimal, (CharSequence) syncedConfigHashes.get("DiagPkgConfigs"))) {
                AppLog.warning("%s.SaveDiagPkgConfigs:Skip=>%s", "CCfg.SaveClientConfig", hexadecimal);
            } else {
                String path = ProfilePaths.profileFile(AppContextProvider.getContext(), "client.json");
                if (!CollectionUtils.isEmptyList(result.diagPkgConfigs)) {
                    // only a successful write counts as saved; every other outcome is logged as a failure
                    boolean saved = false;
                    try {
                        HashMap hashMap = new HashMap();
                        // Builds a map of normalised culture to (pkgId to operType). Configs
                        // without a culture or operations are skipped, and so are operations
                        // missing an id or type. When two cultures normalise to the same key, the
                        // later one replaces the earlier.
                        for (ClientConfig.DiagPkgConfig pkgConfig : result.diagPkgConfigs) {
                            if (pkgConfig != null && !TextUtils.isEmpty(pkgConfig.supportCulture)
                                    && !CollectionUtils.isEmptyList(pkgConfig.diagPkgOpers)) {
                                HashMap hashMap2 = new HashMap();
                                for (ClientConfig.DiagPkgConfig.DiagPkgOper operiPkg : pkgConfig.diagPkgOpers) {
                                    if (operiPkg != null && !TextUtils.isEmpty(operiPkg.pkgId)
                                            && !TextUtils.isEmpty(operiPkg.operType)) {
                                        hashMap2.put(operiPkg.pkgId, operiPkg.operType);
                                    }
                                }
                                if (hashMap2.size() != 0) {
                                    String normalizeLocale = DataUtils.normalizeLocale(pkgConfig.supportCulture);
                                    hashMap.put(normalizeLocale, hashMap2);
                                }
                            }
                        }
                        // If every entry was skipped, the result is handled like an empty config:
                        // the cache is cleared and client.json is deleted.
                        if (hashMap.size() > 0) {
                            String mapString = JSON.toJSONString(hashMap);
                            if (!TextUtils.isEmpty(mapString)) {
                                String encryptString = CryptoUtils.encryptDes(mapString);
                                if (FileUtils.writeString(path, encryptString, "UTF-8", false)) {
                                    Log.i("CCfg", "-----client config success, update local pkg config.");
                                    // Setting the in-memory map here keeps getLocalPkgConfig in
                                    // step with the file without a reread. The callback's shutdown
                                    // runs only after the local package config has been written or
                                    // cleared.
                                    localPkgConfigs = hashMap;
                                    if (callback != null) {
                                        callback.shutdown();
                                    }
                                    saved = true;
                                }
                            }
                        } else {
                            localPkgConfigs = null;
                            FileUtils.deleteFile(ProfilePaths.profileFile(AppContextProvider.getContext(), "client.json"));
                            if (callback != null) {
                                callback.shutdown();
                            }
                            Log.i("CCfg", "-----client config invalid, clear local pkg config.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // saved also stays false on the clearing branch above, so that outcome too
                    // leaves the DiagPkgConfigs hash unrecorded and is repeated on the next sync
                    // with the same config.
                    if (!saved) {
                        AppLog.error("%s.SaveDiagPkgConfigs:Failed=>%s", "CCfg.SaveClientConfig", hexadecimal);
                        return true;
                    }
                } else {
                    localPkgConfigs = null;
                    FileUtils.deleteFile(ProfilePaths.profileFile(AppContextProvider.getContext(), "client.json"));
                    if (callback != null) {
                        callback.shutdown();
                    }
                    Log.i("CCfg", "-----client config empty, clear local pkg config.");
                }
                // Reached only after clearing for an empty list, or after a successful write on
                // the branch above.
                syncedConfigHashes.put("DiagPkgConfigs", hexadecimal);
                AppLog.info("%s.SaveDiagPkgConfigs:Success=>%s", "CCfg.SaveClientConfig", hexadecimal);
            }
        }
        return true;
    }
}
