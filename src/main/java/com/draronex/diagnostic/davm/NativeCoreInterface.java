package com.draronex.diagnostic.davm;

/**
 * Entry of the native diagnosis core that runs SchemaV2 packages; its native side is in the
 * engine library (draronex_r27d) that MyExport loads.
 */
public final class NativeCoreInterface {
    /**
     * State of the core before a run; 0 while it has not been run.
     */
    public static int initState;

    private NativeCoreInterface() {
    }

    /**
     * Runs the package's entry assembly and returns the core's exit code.
     */
    public static native int run(String entryAssembly, int schemaVersion, int flags, Object callback);
}
