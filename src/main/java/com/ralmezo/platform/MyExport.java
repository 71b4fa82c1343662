/*
 * Bridges Java code and a native diagnostic library loaded at class initialization. Most members
 * are native declarations, while the Java methods resolve files, versions and state that the
 * native side works with. setEnvironment must run first, since many Java helpers read the static
 * environment (context, preferences, library and entry paths, callbacks) and return null or 0, or
 * do nothing, while it is unset. Firmware handling combines downloadVciPath, SharedPreferences
 * flags and a vci.txt file to pick versions and copy sources and to decide whether a download is
 * needed, and it records failures in the shared connectState field. Progress and update
 * notifications go out to environment.callbacks while environment.lock is held.
 */
package com.ralmezo.platform;

import app.comm.ErrorCode;
import app.comm.PackageLoader;

import R.StringHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.diagnosis.storage.DiagnosisPaths;
import app.log.AppLog;
import app.files.FileUtils;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VciProfileStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxDownloader;

public class MyExport {
	static {
		// Runs once when the class is initialized, so the library is loaded before any native
		// method of this class is invoked.
		System.loadLibrary("draronex_r27d");
	}

	public static PackageLoader getEnvironment() {
		return environment;
	}

	public static final String TTY_PARITY_NONE = "NONE";
	public static final String TTY_PARITY_ODD = "ODD";
	public static final String TTY_PARITY_EVEN = "EVEN";

	public static final int COMM_TYPE_BT = 0;
	public static final int COMM_TYPE_TTY = 1;
	public static final int COMM_TYPE_WIFI = 2;
	public static final int COMM_TYPE_USB = 3;
	public static final int COMM_TYPE_VDISOCKET = 4;
	public static final int COMM_TYPE_SOCKET = 6;

	private static boolean ignoreFirmware = false;
	
	
	/**
	 * Each of these three path getters returns null until setEnvironment has stored a non-null
	 * loader; the storage getter uses the loader only as a readiness check and reads the path from
	 * Environment instead.
	 */
	private static String getDynamicLibraryPath() {
		return environment != null ? environment.libraryPath : null;
	}

	private static String getDefaultStoragePath() {
		return environment != null ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
	}

	private static String getWritablePath() {
		return environment != null ? environment.entryPath : null;
	}

	/**
	 * A null or empty detail is dropped instead of logged.
	 */
	private static void catchCrash(String detail) {
		if (TextUtils.isEmpty(detail)) {
			return;
		}

		Log.i("NativeLevel", detail);
	}

	public static native void setConsole(String msg);

	private static void writeConsole(String msg) {
		Log.i("NativeLevel", msg);
	}

	private static void performDiagUpdateInMainThread() {
		if (environment != null) {
			try {
				// Iterates while holding environment.lock, as the firmware and zoo progress
				// methods also do. A failing callback is caught inside the loop so the remaining
				// callbacks are still notified, and the outer catch covers failures from the
				// iteration itself.
				synchronized (environment.lock) {
					for (DiagnosisNativeCallback cb : environment.callbacks) {
						try {
							cb.onNativeMessagePrepared();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final String libscan = "libscan_r27d.so";
	public static final String libscan_x64 = "libscan_r27d_x64.so";
	public static native void setComm(int nType);
	public static boolean initConnect(int type, String path) {
		return initComm(type, path);
	}

	private static native boolean initComm(int type, String path);
	public static native void closeComm(int type);
	public static native void startLog(String path);
	public static native String getDiagPath(String name);
	public static native String getLogPath();
	public static native void endLog();
	public static native HashMap<String, String> initBox();
	public static native boolean initZoo(String time);
	public static native void setContext(Context context, AssetManager manager);

	public static native void shareInit(char inc);
	public static native void shareIncCount();
	public static native void shareSetTitle(String title);
	public static native String shareGetTitle();
	public static native void shareSetCount(int count);
	public static native int shareGetCount();
	public static native void shareSetTotal(long total);
	public static native long shareGetTotal();
	public static native void shareSetInfo(String info);
	public static native String shareGetInfo();
	public static native void shareSetButton(char btn);
	public static native char shareGetButton();
	public static native void shareSetIndex(int index);
	public static native int shareGetIndex();
	public static native void shareSetFocus(int focus);
	public static native int shareGetFocus();
	public static native void shareSetSel(int sel);
	public static native int shareGetSel();
	public static native void shareSetFlag(char flag);
	public static native char shareGetFlag();
	public static native void shareSetMark(char mark);
	public static native char shareGetMark();
	public static native void shareSetState(char state);
	public static native char shareGetState();
	public static native void shareSetAppName(String type);

	public static native void shareAddChar(char item);
	public static native char shareGetChar();
	public static native void shareAddFloat(float item);
	public static native float shareGetFloat();
	public static native void shareAddWord(int item);
	public static native int shareGetWord();
	public static native void shareAddDWord(long item);
	public static native long shareGetDWord();
	public static native void shareAddBinary(byte[] data);
	public static native byte[] shareGetBinary();
	public static native String shareGetString();
	public static native char shareGetType();
	public static native void shareResetPtr();

	public static native boolean shareIsLocked();
	public static native void shareLock();
	public static native void shareUnlock();

	public static native void shareAfterDiagUpdate();
	public static native int shareShow();
	public static native void shareTerminate();

	private static native boolean loadDynamicLibrary(String dirPath);
	private static native boolean loadDynamicLibraryX64(String dirPath);
	private static native void closeDynamicLibrary();
	public static boolean loadDynamic(String dirPath) {

		ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(AppContextProvider.getContext(), true);
		boolean isArm64 = DataUtils.isArm64();
		AppLog.info("support arm64: " + isArm64);

		// Picks the 64-bit scan library only when the application profile reports arm64 support,
		// the device is arm64, and libscan_r27d_x64.so exists in dirPath; every other case,
		// including a null profile or model profile, loads the default library. Both natives
		// receive the directory, not the file path built here.
		if (profile != null && profile.getModelProfile() != null
				&& profile.getModelProfile().getSupportArm64()
				&& isArm64) {
			String sep = File.separator;
			// A separator is added only if missing, e.g. "/data/lib" becomes
			// "/data/lib/libscan_r27d_x64.so", and "/data/lib/" is not doubled.
			String path = StringHelper.concat(!dirPath.endsWith(sep) ? StringHelper.concat(dirPath, sep) : dirPath, libscan_x64);
			File file = new File(path);
			if (file.exists()) {
				Log.d(TAG, "loadDynamic " + file.getName());
				return loadDynamicLibraryX64(dirPath);
			} else {
				return loadDynamicLibrary(dirPath);
			}
		} else {
			return loadDynamicLibrary(dirPath);
		}

	}

	public static native boolean shareOpenSmartEnter();
	public static native boolean shareCloseSmartEnter();
	public static native boolean shareSmartEnterOnce();
	public static native void ignoreDownloadVci(boolean ignore);
	public static native boolean shareForceDownloadVci(byte type,String path);

	public static native int shareGetVciMaxSpeed();
	public static native boolean shareSwitchVciSpeed(int maxBaudRate);
	public static native boolean shareSwtichCommSpeed(int speed);
	public static native void feedbackScanResult(String vin,String model,String time,String filePath,long hash,String ecuName,String version);
	public static native String getCheckAutoResult();
	public static native void clearCheckAutoResult();
	public static native void parseCheckAutoErrCode();
	public static native void parseCheckAutoTroubleCode();
	public native static void SetBluetoothToOTA(byte open);

	public static native void SetVciOneTimeDataRecv(byte data);

	public static native void SaveDynamicCallHandle(byte[] data);
	public static native void DeleteDynamicCallHandle(byte[] data);

	public static native byte shareGetVciType();
	public static native short shareGetVciVersion();
	public static native void afterDiagUpdate();
	public static native short[] shareReadPinVoltage();

	private static native int shareReadVehicleVoltage();
	public static Pair<Boolean, Short> readVehicleVoltage() {
		int voltage = shareReadVehicleVoltage();
		// Splits the packed native int. Any bit set in the upper 16 bits yields true, and the
		// lower 16 bits become the value. For example 0x00010C80 gives (true, 3200), and
		// 0x0000FFFF gives (false, -1) because the cast to short is signed.
		return new Pair<>((voltage & 0xFFFF0000) != 0, (short) (voltage & 0x0000FFFF));
	}

	public static void restoreFromData(byte[] data) {
		shareRestoreFromData(data);
	}

	private static native void shareRestoreFromData(byte[] data);

	public static byte[] saveToData() {
		return shareSaveToData();
	}

	private static native byte[] shareSaveToData();

	public static void setEnvironment(PackageLoader env) {
		environment = env;
		if (environment != null) {
			Context context = environment.context;
			if (context != null) {
				// IssetContext limits the native setContext and SetVciOneTimeDataRecv calls to
				// once per process, even if a later call supplies a different loader, while the
				// downloader context is refreshed on every call that has a context. Passing null
				// clears environment, and the Java helpers then fall back to their null or 0
				// results.
				if (!IssetContext) {
					IssetContext= true;
					Log.d("DRARONEX debug", "setContext--->setEnvironment");
					setContext(context, context.getAssets());
					
					Log.d("DRARONEX debug", "setContext--->SetVciOneTimeDataRecv");
					SetVciOneTimeDataRecv((byte)0);

				}

				Cocos2dxDownloader.setContext(context);
			}
		}
	}

	public static short getVciFileVersionforAssets(String name) {
		return PackageLoader.readAssetVersion(name);
	}

	/**
	 * Checks three places in turn. It uses downloadVciPath when that is set and name is one of the
	 * legacy names from checkoldVCI, otherwise files/bins/<name> in app storage, and last the
	 * bundled asset. It returns 0 with no context or when any read throws, since the exception is
	 * only logged.
	 */
	public static short getVciFileVersion(String name) {

		short ret = 0;

		if (!TextUtils.isEmpty(getDownloadVciPath()) && checkoldVCI(name)) {
			ret = PackageLoader.readFileVersion(name, getDownloadVciPath());
		} else {
			Context context = environment != null ? environment.context : null;
			if (context != null) {
				InputStream in = null;
				try {
					// The bins path comes from AppContextProvider's context, while the asset
					// fallback uses environment.context.
					String path = AppContextProvider.getContext().getFilesDir().getPath();
					path = path + File.separator + "bins" + File.separator + name;
					File file = new File(path);
					if (file.exists()) {
						ret = PackageLoader.readFileVersion(name, path);
					} else {
						in = context.getAssets().open(name);
						ret = PackageLoader.readVersion(in, name);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Only the asset stream is opened in this method, so it is the only one
					// closed; a failed close is logged and ret is kept.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		Log.d(TAG, "download Vci version:" + ret);

		return ret;
	}

	/**
	 * Exact, case-sensitive match against the three legacy firmware names; only these names are
	 * redirected to downloadVciPath by the version and copy methods.
	 */
	private static boolean checkoldVCI(String name) {
		String[] data = new String[]{"vci38.bin", "vci.bin", "vci3c.bin"};
		if (Arrays.asList(data).contains(name)) {
			return true;
		}
		return false;
	}

	public static boolean copyFile(String from, String to) {
		Log.d(TAG, "start fixPro file to:" + to);
		// Tries fixProFile first and falls back to a plain copy only when that fails.
		if (!com.draronex.diagnostic.framework.FileUtils.fixProFile(from, to)) {
			Log.e(TAG, "fixPro error:" + from + ",run copy");
			to = FileUtils.copyFileCreatingParent(from, to);
		}
		// When fixProFile succeeds, to keeps the caller's value, so the result only reflects
		// whether that target was non-empty; after the fallback it reflects the path returned by
		// copyFileCreatingParent.
		Log.d(TAG, "result=" + to);
		return !TextUtils.isEmpty(to);
	}

	/**
	 * Records the outcome in connectState: ERROR_NONE when the resulting path exists, ERROR_NO_BIN
	 * when it is empty or missing, and ERROR_NO_BIN with a null result when no environment is set.
	 */
	private static String copyDataFile(String filePath) {
		Log.d(TAG, "copyDataFile:" + filePath);
		if (environment != null) {
			String path = environment.context.getFilesDir().getPath() + File.separator + "bins" + File.separator + filePath;
			// For a legacy name with a download path set, the downloaded file is copied to
			// filesDir/vci.bin whichever legacy name was requested, and the copy's returned path
			// replaces the bins path.
			if (!TextUtils.isEmpty(getDownloadVciPath()) && checkoldVCI(filePath)) {
				String downloadPath = getDownloadVciPath();
				Log.d(TAG, "Firmware Download address:" + downloadPath);
				String filesDir = environment.context.getFilesDir().getPath();
				if (!filesDir.endsWith(File.separator)) {
					filesDir = StringHelper.concat(filesDir, File.separator);
				}
				path = FileUtils.copyFileCreatingParent(downloadPath, filesDir + "vci.bin");
				Log.d(TAG, "copy result Firmware Download address:" + path);
			}
			Log.d(TAG, String.valueOf(path));
			// file stays null for an empty path; the short-circuit && then never reaches
			// file.exists().
			File file = TextUtils.isEmpty(path) ? null : new File(path);
			connectState = !TextUtils.isEmpty(path) && file.exists() ? ErrorCode.ERROR_NONE : ErrorCode.ERROR_NO_BIN;
			return path;
		}
		connectState = ErrorCode.ERROR_NO_BIN;
		return null;
	}

	public static void setSmartEnter(boolean smatEnter) {
		smartEnter = smatEnter;
	}
	
	public static boolean isSmartEnter() {
		return smartEnter;
	}

	private static Pair<Integer, Short> getStartAddressByVciType(final int VciType) {
		// Only the low byte selects the case, so 0x13A and 0x3A (58) both map to 0x08004000.
		// Unlisted types fall back to the VCI profile.
		int type = VciType & 0xFF;
		int startAddress = 0x08002000;
		switch (type) {
		case 58:
		case 62:
		case 64:
		case 74:
		case 75:
		case 124:
		case 129:
		case 130:
			startAddress = 0x08004000;
			break;
		case 34:
		case 56:
		case 60:
		case 131:
			break;
		case 133:
			startAddress = 0x08008000;
			break;
		case 120:
		case 122:
		case 126:
		case 132:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		case 142:
		case 144:
		case 145:
		case 146:
		case 147:
		case 148:
		case 150:
		case 152:
		case 154:
		case 156:
		case 157:
		case 158:
			startAddress = 0x08010000;
			break;
		case 161:
		case 162:
		case 163:
			startAddress = 0x10020000;
			break;
		default:
			// other types take their start address from the VCI profile
			VCIProfile profile = VciProfileStore.getVciProfile();
			// A missing profile or an address of -1 keeps the 0x08002000 default but sets
			// connectState to ERROR_NO_CONFIG, so a caller has to check connectState to tell a
			// configured address from the fallback.
			if (profile == null) {
				connectState = ErrorCode.ERROR_NO_CONFIG;
				break;
			}
			int vciStartAddress = profile.getVCIStartAddress(type);
			if (vciStartAddress == -1) {
				connectState = ErrorCode.ERROR_NO_CONFIG;
				break;
			}
			startAddress = vciStartAddress;
			break;
		}
		
		// Every type gets the same length, 0x400 = 1024.
		short length = 0x00000400;
		return new Pair<>(startAddress, length);
	}

	/**
	 * Guards the one-time native setContext call in setEnvironment.
	 */
	private static boolean IssetContext = false;
	public static String TAG = "MyExport";
	public static int CURRENT_CONNECT_TYPE = 0; //0储存蓝牙连接方式
	/**
	 * Shared error slot written here by copyDataFile and getStartAddressByVciType and reset by
	 * clearConnectState; it is a plain static field with no synchronization.
	 */
	public static ErrorCode connectState = ErrorCode.ERROR_NONE;
	public static void clearConnectState() { connectState = ErrorCode.ERROR_NONE;}
	private static PackageLoader environment;
	private static boolean smartEnter;
	

	/**
	 * A non-empty value makes getDownloadFirmwareState report true and redirects the legacy
	 * firmware names to this file.
	 */
	private static String downloadVciPath = null;//下载的固件路径。

	public static void setDownloadVciPath(String path) {
		downloadVciPath = path;
	}

	public static String getDownloadVciPath() {
		return downloadVciPath;
	}

	public static void setDownloadFirmwareState(String firmwareType, boolean state) {
		Log.d(TAG, "--------------------setDownloadFirmwareState:" + firmwareType + "," + state);
		if (environment != null) {
			// Stores one boolean per firmware type key, and apply() writes it asynchronously.
			SharedPreferences.Editor editor = environment.prefs.edit();
			editor.putBoolean(firmwareType, state);
			editor.apply();
		}
	}

	/**
	 * Three sources in order of priority: a non-empty downloadVciPath forces true; otherwise
	 * vci.txt in the diagnosis directory containing exactly "1" gives true and sets
	 * ignoreFirmware; otherwise the stored preference applies, which is false for an empty type or
	 * no environment. ignoreFirmware is reset on each call, so it reflects only the latest check.
	 */
	private static boolean getDownloadFirmwareState(String firmwareType) {
		String values = FileUtils.readText(new File(DiagnosisPaths.diagnosisDir(AppContextProvider.getContext()) + "vci.txt"), null);
		boolean s = false;
		ignoreFirmware = false;
		if (!TextUtils.isEmpty(values) && values.equals("1")) {
			Log.e(TAG, "--------------------getDownloadFirmwareState:外部因素，不用下载固件");
			s = true;
 			ignoreFirmware = true;
		} else {
			s = environment != null && !TextUtils.isEmpty(firmwareType) && environment.prefs.getBoolean(firmwareType, false);
		}

		if (!TextUtils.isEmpty(getDownloadVciPath())) {
			Log.d(TAG, "Forcibly downloading firmware.........");
			s = true;
		}
		Log.d(TAG, ">>>>>>>>>getDownloadFirmwareState:" + s);
		return s;
	}

	public static void CloseDynamicLibrary() {
		Log.d(TAG, ">>>>>>>>>CloseDynamicLibrary");
		closeDynamicLibrary();
	}

	public static void onCloseDynamicLibraryComplete() {
		Log.d(TAG, ">>>>>>>>>>>>>onCloseDynamicLibraryComplete");
		// Exceptions from the loader are logged so they do not reach the caller.
		if (environment != null) {
			try {
				environment.onDynamicLibraryClosed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same pattern as performDiagUpdateInMainThread but without the outer catch, so an exception
	 * outside a callback propagates.
	 */
	private static void performDownloadFirmwareUpdateInMainThread(int progress) {
		if (environment != null) {
			Log.i(TAG, "vci...." + progress);
			synchronized (environment.lock) {
				for (DiagnosisNativeCallback cb : environment.callbacks) {
					try {
						cb.onVCIFirmwareUpgradeProgressChanged(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Mirrors the firmware progress method for the zoo progress callback.
	 */
	private static void performDownloadZooUpdateInMainThread(int progress) {
		if (environment != null) {
			Log.i(TAG, "zoo...." + progress);
			synchronized (environment.lock) {
				for (DiagnosisNativeCallback cb : environment.callbacks) {
					try {
						cb.onZooFirmwareUpgradeProgressChanged(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
