/*
 * Builds the vdb folder path under a given root, adding one slash only when needed.
 */
package app.diagnosis.storage;

/**
 * vdb 数据目录。
 */
public final class VdbPaths {

    public static String vdbDir(String oemDir) {
        return oemDir.endsWith("/") ? oemDir + "Diagnosis/vdb" : oemDir + "/Diagnosis/vdb";
    }
}
