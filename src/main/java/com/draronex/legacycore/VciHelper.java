/*
 * Keeps a per-tag mark in an ACache when the box type reads 0, and later uses it to force a
 * firmware download. refresh clears the mark, reads the type again, copies the matching firmware
 * file from assets and passes its path to MyExport.shareForceDownloadVci.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.ralmezo.platform.MyExport;

import java.util.Locale;

public class VciHelper {
    private static final String TAG = "VciHelper";
    private static final String VCI_ERROR = "VCI_ERROR";
    private static VciHelper helper;

    private ACache cache;

    private VciHelper() {
        cache = ACache.get(AppContextProvider.getContext());
    }

    public static VciHelper getInstance() {
        if (null == helper) {
            helper = new VciHelper();
        }
        return helper;
    }

    public void record(String tag) {
        int errorId = MyExport.shareGetVciType();
        if (0 == errorId) {
            cache.put(VCI_ERROR + "_" + tag, VCI_ERROR);
        }
    }

    public void refresh(String tag) {
        Log.d(TAG, "refresh:" + tag);
        String str = cache.getAsString(VCI_ERROR + "_" + tag);
        // A missing or empty mark means there is nothing to do. The mark is cleared before any
        // copy, so each record leads to at most one attempt.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        cache.put(VCI_ERROR + "_" + tag, "");
        byte errorId = MyExport.shareGetVciType();

        String fileName;
        String backupFileName = DeviceCompat.getModel(AppContextProvider.getContext());
        // One model name, compared in lower case, always uses xvci.bin. All other models use the
        // type as two lower-case hex digits, e.g. 58 gives vci3a.bin and a byte of -1 gives
        // vciff.bin.
        if (backupFileName.toLowerCase().equals("h6promaster")) {
            fileName = "xvci.bin";
        } else {
            fileName = String.format(Locale.ENGLISH,"vci%02x.bin", errorId & 0xFF);
        }

        // A type of 0 gives vci00.bin, and no copy or download follows.
        if (fileName.equals("vci00.bin")) {
            Log.d(TAG, tag + ":没有固件vci00.bin");
            return;
        }
        Log.d(TAG, "开始复制固件:" + fileName);
        String path = FileUtils.copyAssetsToContextFilesDir(AppContextProvider.getContext(), fileName, fileName);
        if (!TextUtils.isEmpty(path)) {
            MyExport.shareForceDownloadVci(errorId, path);
        } else {
            Log.e(TAG, "复制固件失败");
        }
    }
}
