package app.packet;

/**
 * Where the firmware image comes from: type 1 is an app asset at path, any other type a file.
 */
public final class UpgradeConfig {
    public int type;
    public String path;
    public String extension;
    public boolean versionCheckEnabled;
    public Object versionInfo;
    public boolean headerCheckEnabled;
    public Object headerInfo;

    @Override
    public String toString() {
        return "UpgradeConfig {type=" + type + ", path=" + path + ", extension=" + extension + "}";
    }
}
