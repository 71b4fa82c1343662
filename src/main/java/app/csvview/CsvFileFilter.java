/*
 * File filter whose behaviour is fixed by the constructor used. The list constructor accepts only
 * names ending in .csv and adds each accepted absolute path to the caller's list as it goes. The
 * no-argument constructor hides dot-files and, when data holds non-empty String[] patterns, lets a
 * regular file through only if its name matches one of them.
 */
package app.csvview;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public final class CsvFileFilter implements FileFilter {
    // mode 0 collects .csv paths into an ArrayList; mode 1 matches names against String[] wildcard patterns
    public final int mode;
    /**
     * Holds the ArrayList in mode 0 and a String[] of patterns in mode 1; the no-argument
     * constructor leaves it null, which lets every non-hidden file through.
     */
    public Object data;

    public CsvFileFilter(ArrayList historyFiles) {
        this.mode = 0;
        this.data = historyFiles;
    }

    public CsvFileFilter() {
        this.mode = 1;
    }

    @Override
    public final boolean accept(File file) {
        switch (mode) {
            case 0:
                boolean matches = file.getName().endsWith(".csv");
                if (matches) {
                    ((ArrayList) data).add(file.getAbsolutePath());
                }
                return matches;
            default:
                boolean visible = false;
                String fileName = file.getName();
                if (!fileName.startsWith(".")) {
                    String[] filters = (String[]) data;
                    visible = true;
                    // Directories skip the pattern check, so any directory whose name does not
                    // start with a dot stays visible.
                    if (filters != null && filters.length != 0 && file.isFile()) {
                        visible = false;
                        int length = filters.length;
                        int i = 0;
                        while (true) {
                            if (i < length) {
                                String filter = filters[i];
                                String regex;
                                if (TextUtils.isEmpty(filter) || filter.equals("*")) {
                                    // An empty pattern or a bare "*" matches any name.
                                    regex = "[\\s\\S]*";
                                } else {
                                    if (filter.indexOf("*") >= 0) {
                                        // Each "*" becomes a match-anything run, so "log*" turns
                                        // into "log[\s\S]*" and matches "log_1.txt"; the rest of
                                        // the pattern is used as a regex as written.
                                        filter = filter.replace("*", "[\\s\\S]*");
                                    }
                                    regex = filter;
                                }
                                visible = fileName.matches(regex);
                                if (!visible) {
                                    i++;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
                return visible;
        }
    }
}
