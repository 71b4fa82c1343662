package app.diagnosis.storage;

/**
 * VIN 数据库目录。
 */
public final class ObneLixPaths {

    /**
     * Returns <oemDir>/Diagnosis/obnelix, adding a slash only when oemDir lacks one.
     */
    public static String obneLixDir(String oemDir) {
        return oemDir.endsWith("/") ? oemDir + "Diagnosis/obnelix" : oemDir + "/Diagnosis/obnelix";
    }
}
