package com.draronex.diagnostic.davm;

/**
 * Entry of the native diagnosis core (SchemaV2 packages), in the engine library that MyExport
 * loads.
 */
public final class NativeCoreInterface {
    /**
     * 0 until the core has been run once.
     */
    public static int initState;

    private NativeCoreInterface() {
    }

    /**
     * Runs the package's entry assembly; returns the core's exit code.
     */
    public static int run(String entryAssembly, int schemaVersion, int flags, Object callback) {
        com.ralmezo.platform.MyExport.class.getName();
        initState = 1;
        return nativeRun(entryAssembly, schemaVersion, flags, callback);
    }

    private static native int nativeRun(String entryAssembly, int schemaVersion, int flags, Object callback);
}
