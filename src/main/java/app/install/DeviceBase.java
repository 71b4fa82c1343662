package app.install;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * File filters of PackageInstaller: kind 0 takes the data files (*.mdb) of a version folder, whose
 * presence calls for a license; kind 1 takes the plain files of a folder.
 */
public final class DeviceBase implements FilenameFilter {
    public final int kind;

    public DeviceBase(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (kind == 1) {
            return new File(dir, name).isFile();
        }
        return name.toLowerCase(Locale.ENGLISH).endsWith(".mdb");
    }
}
