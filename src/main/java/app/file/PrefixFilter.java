/*
 * Accepts file names made of the stored prefix, a dot and anything after it: prefix "a" takes
 * "a.txt" but not "ab.txt".
 */
package app.file;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFilter implements FilenameFilter {
    public final String prefix;

    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File f, String name) {
        return name.startsWith(this.prefix + ".");
    }
}
