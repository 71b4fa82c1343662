package packageparser;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders package version folders ("V1.20", "V2.05") newest first by their numeric version; names
 * without a number sort after the versioned ones.
 */
public final class VersionComparator implements Comparator<File> {
    public final int mode;

    public VersionComparator(int mode) {
        this.mode = mode;
    }

    private static double version(File f) {
        String name = f.getName().toLowerCase(Locale.ENGLISH);
        if (name.startsWith("v")) {
            name = name.substring(1);
        }
        try {
            return Double.parseDouble(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public int compare(File a, File b) {
        return Double.compare(version(b), version(a));
    }
}
