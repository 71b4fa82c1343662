/*
 * Keeps the application profile and several side configuration files on disk, each behind a static
 * synchronized method that locks on the class. load builds a default profile, overlays the stored
 * JSON and holds the result in instance, and save writes that object back only when it is flagged
 * as changed. The area, ADAS and VCI files pass through CryptoUtils.encryptDes and decryptDes,
 * while the third-party activation file is plain fastjson output; ADAS and VCI objects are cached
 * after a successful read or save. context is assigned only in load, so every other method passes
 * whatever load stored, which is null before the first load.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.CryptoUtils;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.Date;

public final class ApplicationProfileStorage {

	/**
	 * Profile last produced by load; save() with no argument writes this one.
	 */
	static ApplicationProfile instance = null;
	static Context context = null;

	/**
	 * Cached ADAS configuration, set by a successful read or save and never reset to null in this
	 * class.
	 */
	private static AdasProfile adasProfile = null;
	/**
	 * Cached VCI configuration; unlike adasProfile it is reset to null by clearVCIProfile.
	 */
	private static VCIProfile vciProfile = null;

	public static String getProfileFile(Context context) {
		return ProfileFileManager.getProfileFile(context);
	}

	public synchronized static ApplicationProfile load(Context appContext, boolean force) {
		boolean rst;
		// Reloads only when nothing is loaded yet or the caller forces it; a forced reload
		// replaces the current object, dropping edits not yet saved.
		if (instance == null || force) {
			context = appContext;
			String configPath = getProfileFile(context);

			String profileJSON = FileUtils.readAllText(new File(configPath), "UTF-8");

			// Defaults come first so an empty or unparsable file still leaves a usable profile,
			// marked changed so the next save writes it out.
			instance = ApplicationProfileDefaultValueParser.getDefaultApplicationProfile(context);

			ApplicationProfile profile = null;

			if (TextUtils.isEmpty(profileJSON)) {
				instance.setChanged(true);
			} else {
				profile = ApplicationProfile.fromJSON(profileJSON);

				if (profile == null) {
					instance.setChanged(true);
				} else {
					// 皮肤包文件已不存在时清除其配置
					if (profile.getUiPackage() != null && !FileUtils.fileExists(profile.getUiPackage().getPath())) {
						profile.setUiPackage(null);
					}

					// The stored profile is kept rather than the defaults, and upgrade's result
					// becomes its changed flag, so save rewrites it at once only when upgrade
					// reports true.
					rst = ApplicationProfile.upgrade(instance, profile);
					instance = profile;
					profile.setChanged(rst);
				}
			}

			// 清空收藏的蓝牙设备
			instance.getUserProfile().setFavouriteBluetoothDevices(null);
		}
		return instance;
	}


	public synchronized static boolean save() {
		return save(instance);
	}

	public synchronized static boolean save(ApplicationProfile profile) {

		// An unchanged profile returns false, the same value as a failed write, so callers cannot
		// tell the two apart.
		if (!profile.isChanged()) {
			return false;
		}

		String saveFile = getProfileFile(context);
		// The old time is kept so a failed write can restore it, leaving the object as it was
		// before the call.
		Date lastChangeTimeBak = profile.getLastChangeTime();
		// Stamped before toString so the saved JSON carries the new time.
		profile.setLastChangeTime(new Date());
		String profileJSON = profile.toString();
		boolean rst = FileUtils.writeFile(saveFile, profileJSON, false, "UTF-8");
		if (rst) {
			// Cleared only after the write succeeds, so a failed save stays pending for the next
			// call.
			profile.setChanged(false);
		} else {
			profile.setLastChangeTime(lastChangeTimeBak);
		}

		return rst;
	}

	/**
	 * Not cached: each call rereads and decrypts the file, returning null for an empty file, an
	 * empty decrypt result or any exception.
	 */
	public synchronized static String getAreaAllowInfoJsonCfg() {
		String cfg = null;
		try {
			String areaAllowFilePath = ProfileFileManager.getAreaAllowInfoAbsoluteFile(context);

			cfg = FileUtils.readAllText(new File(areaAllowFilePath), "UTF-8");
			if (TextUtils.isEmpty(cfg)) {
				return null;
			} else {
				cfg = CryptoUtils.decryptDes(cfg);
				if (!TextUtils.isEmpty(cfg)) {
					return cfg;
				}
				return null;
			}
		} catch (Exception e1) {
			return null;
		}
	}

	public synchronized static boolean saveAreaAllowInfoJsonCfg(String jsonCfg) {
		boolean flag = false;
		// A null argument returns false, whereas the ADAS, third-party and VCI savers return true
		// for null.
		if (jsonCfg == null) {
			return false;
		}

		try {
			String areaAllowFilePath = ProfileFileManager.getAreaAllowInfoAbsoluteFile(context);
			String areaAllowFileContent = CryptoUtils.encryptDes(jsonCfg);
			if (TextUtils.isEmpty(areaAllowFileContent)) {
				return false;
			}
			flag = FileUtils.writeFile(areaAllowFilePath, areaAllowFileContent, false, "UTF-8");
			if (flag) {
				return true;
			}

			return false;

		} catch (Exception e1) {
			// flag is only true after a write that has already returned, so this path always
			// yields false.
			return flag;
		}
	}

	/**
	 * 获取Adas配置
	 */
	public synchronized static AdasProfile getAdasCfg() {
		// A null result is never cached, so a missing or empty file is reread on every call.
		if (adasProfile != null) {
			return adasProfile;
		}

		String cfg = null;
		try {
			String adasCfgFilePath = ProfileFileManager.getAdasAbsoluteFile(context);
			cfg = FileUtils.readAllText(new File(adasCfgFilePath), "UTF-8");
			if (TextUtils.isEmpty(cfg)) {
				return null;
			} else {
				cfg = CryptoUtils.decryptDes(cfg);
				if (!TextUtils.isEmpty(cfg)) {
					adasProfile = AdasProfile.fromJson(cfg);
					return adasProfile;
				}
				return null;
			}
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * 保存Adas配置
	 */
	public synchronized static boolean saveAdasCfg(AdasProfile cfg) {
		boolean flag = false;
		if (cfg == null) {
			// A null configuration counts as success and leaves file and cache untouched.
			return true;
		}

		try {
			String adasCfgFilePath = ProfileFileManager.getAdasAbsoluteFile(context);
			String adasCfgContent = CryptoUtils.encryptDes(cfg.toString());
			if (TextUtils.isEmpty(adasCfgContent)) {
				return false;
			}
			flag = FileUtils.writeFile(adasCfgFilePath, adasCfgContent, false, "UTF-8");
			if (flag) {
				// The cache changes only after the file is written, so a failed write keeps the
				// previous cached object.
				adasProfile = cfg;
				return true;
			}

			return false;

		} catch (Exception e1) {
			return flag;
		}
	}

	/**
	 * 删除ADAS激活配置信息
	 */
	public synchronized static void clearAdasCfg() {
		// The cache is only marked inactive, not dropped, so getAdasCfg keeps returning it with
		// activate false after the file is deleted.
		if (adasProfile != null) {
			adasProfile.setActivate(false);
		}

		String adasCfgFilePath = ProfileFileManager.getAdasAbsoluteFile(context);
		FileUtils.delete(adasCfgFilePath);
	}

	/**
	 * 获取第三方激活配置信息
	 */
	public synchronized static <T> T getThirdActivateProfile(Class<T> clazz) {

		String cfg = null;
		try {
			String thirdActivateFilePath = ProfileFileManager.getThirdActivateAbsoluteFile(context);
			cfg = FileUtils.readAllText(new File(thirdActivateFilePath), "UTF-8");
			if (TextUtils.isEmpty(cfg)) {
				return null;
			} else {
				// Read without decryption; any exception, such as one from parsing, ends up as
				// null.
				return JSON.parseObject(cfg, clazz);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 保存第三方激活配置信息
	 */
	public static synchronized <T> boolean saveThirdActivateCfg(T cfg) {
		boolean flag = false;
		if (cfg == null) {
			return true;
		}

		try {
			String thirdActivateFilePath = ProfileFileManager.getThirdActivateAbsoluteFile(context);
			// Written unencrypted, matching getThirdActivateProfile, which parses the text as it
			// is.
			String adasCfgContent = JSON.toJSONString(cfg);
			flag = FileUtils.writeFile(thirdActivateFilePath, adasCfgContent, false, "UTF-8");
			if (flag) {
				return true;
			}
			return false;

		} catch (Exception e) {
			return flag;
		}
	}

	/**
	 * 删除第三方激活配置文件
	 */
	public static synchronized void clearThirdActivate() {
		String thirdActivateFilePath = ProfileFileManager.getThirdActivateAbsoluteFile(context);
		FileUtils.delete(thirdActivateFilePath);
	}

	/**
	 * 获取VCI热升级配置
	 */
	public synchronized static VCIProfile getVCIProfile() {
		if (vciProfile != null) {
			return vciProfile;
		}

		String cfg = null;
		try {
			String vciCfgFilePath = ProfileFileManager.getVCIHotUpdateConfigAbsoluteFile(context);
			cfg = FileUtils.readAllText(new File(vciCfgFilePath), "UTF-8");
			if (TextUtils.isEmpty(cfg)) {
				return null;
			} else {
				cfg = CryptoUtils.decryptDes(cfg);
				if (!TextUtils.isEmpty(cfg)) {
					vciProfile = VCIProfile.fromJson(cfg);
					return vciProfile;
				}
				return null;
			}
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * 保存VCIProfile对象到配置文件
	 */
	public synchronized static boolean saveVCIProfile(VCIProfile cfg) {
		boolean flag = false;
		if (cfg == null) {
			return true;
		}

		try {
			String vciCfgFilePath = ProfileFileManager.getVCIHotUpdateConfigAbsoluteFile(context);
			String vciCfgContent = CryptoUtils.encryptDes(cfg.toString());
			if (TextUtils.isEmpty(vciCfgContent)) {
				return false;
			}
			flag = FileUtils.writeFile(vciCfgFilePath, vciCfgContent, false, "UTF-8");
			if (flag) {
				vciProfile = cfg;
				return true;
			}

			return false;

		} catch (Exception e1) {
			return flag;
		}
	}

	public synchronized static void clearVCIProfile() {
		// Dropping the cache first makes the next getVCIProfile go back to the file instead of
		// returning the deleted configuration.
		vciProfile = null;
		String vciCfgFilePath = ProfileFileManager.getVCIHotUpdateConfigAbsoluteFile(context);
		FileUtils.delete(vciCfgFilePath);
	}

}
