package app.remote;

/**
 * The cloud's description of a package to install, carried (as JSON) in the installer's user state.
 * Field names are the JSON keys.
 */
public class RemotePackageInfo {
    public String CodeNo;
    public String Version;
    public String DestVersion;
    public String LanguageCode;
    public String CategoryName;
    public String SelName;
    public boolean partialUpdate;
}
