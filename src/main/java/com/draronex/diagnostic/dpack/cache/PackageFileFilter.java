/*
 * File filter whose rule is chosen by the mode given at construction. Folder rules cover Vehicles
 * paths and V-prefixed names, file rules cover zip and bin files, and other modes fall back to
 * DiagnosticPackageInfo.isPackageFile. FilePackageCache uses mode 0.
 */
package com.draronex.diagnostic.dpack.cache;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.NumberUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class PackageFileFilter implements FileFilter {
    public final int mode;

    public PackageFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File file) {
        return switch (mode) {
            case 0 -> file.isDirectory() && file.getPath().contains(FilePackageCache.vehiclesPath);
            // Mode 1 needs an uppercase V followed by a rest that NumberUtils deems numeric; mode
            // 2 checks only for a leading v in either case.
            case 1 -> file.isDirectory() && file.getName().startsWith("V") && NumberUtils.isNumeric(file.getName().substring(1));
            case 2 -> file.isDirectory() && file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
            case 3 -> file.getName().contains("Vehicles\\");
            case 4 -> file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip");
            case 5 -> file != null && file.isFile() && !TextUtils.isEmpty(file.getName()) && (file.getName().endsWith(".bin") || file.getName().endsWith(".BIN"));
            default -> DiagnosticPackageInfo.isPackageFile(file);
        };
    }
}
