/*
 * Accepts a file name that starts with the prefix and ends with the suffix, ignoring case; a null
 * or empty prefix or suffix matches any name.
 */
package app.files;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Filter files by prefix and/or suffix.
 */
public final class PrefixSuffixFilter implements FilenameFilter {

    public final String suffix;
    public final String prefix;

    public PrefixSuffixFilter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // Case-insensitive comparison.
        var lowercase = name.toLowerCase(Locale.ENGLISH);
        var matchesPrefix = TextUtils.isEmpty(prefix) || lowercase.startsWith(prefix.toLowerCase());
        if (!matchesPrefix) {
            return false;
        }
        if (TextUtils.isEmpty(suffix)) {
            return matchesPrefix;
        }
        // Example: prefix "log", suffix ".TXT" accepts "LOG_1.txt" but rejects "log_1.txt.bak".
        return matchesPrefix && lowercase.endsWith(suffix.toLowerCase());
    }
}
