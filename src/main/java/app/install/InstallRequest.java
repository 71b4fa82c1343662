package app.install;

/**
 * One queued operation of PackageInstaller: an install (archive, root, schema, category) or an
 * uninstall (appId); userData is the caller's token, handed back in the event.
 */
public final class InstallRequest {
    public boolean isInstallOperation;
    public String archiveFile;
    public String installRoot;
    public String schema;
    public String userData;
    public boolean forced;
    public boolean isCopyInstall;
    public String category;
    public String appId;
}
