package app.install;

/**
 * Where an extracted archive landed: the package folder (path), the icon found in it, whether it
 * is a diagnosis package (it has CarIcon.ico), the install root, its culture and, when known, the
 * version folder name.
 */
public final class PackageUtils {
    public final String path;
    public final String iconName;
    public final boolean isDiagnosis;
    public String rootPath;
    public String culture;
    public String name;

    public PackageUtils(String path, String iconName, boolean isDiagnosis) {
        this.path = path;
        this.iconName = iconName;
        this.isDiagnosis = isDiagnosis;
    }
}
