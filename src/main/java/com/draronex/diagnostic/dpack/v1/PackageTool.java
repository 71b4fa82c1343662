package com.draronex.diagnostic.dpack.v1;

/**
 * Licence of an installed vehicle package, bound to the device serial: writes or checks
 * license.dat in the package's version folder. Implemented by the native diagnosis library.
 */
public final class PackageTool {

    static {
        System.loadLibrary("draronex_r27d");
    }

    public static native boolean GenerateLicense(String versionPath, String serialNo);

    public static native boolean ValidateLicense(String versionPath, String serialNo);
}
