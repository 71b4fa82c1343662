/*
 * Filters file entries in one of two modes chosen at construction. In MODE_DUMP it accepts only
 * entries that are not regular files and whose names are all digits. As a side effect, it keeps
 * the numerically largest such name in slot 0 of the String array passed as argument. Any other
 * mode accepts names whose lowercase form starts with argument, which must then be a String.
 */
package com.draronex.appcore.localvin;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

public final class VinFileFilter implements FileFilter {

    static final int MODE_DUMP = 0;

    public final int mode;
    public final Serializable argument;

    public VinFileFilter(final Serializable argument, final int mode) {

        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public final boolean accept(final File pathname) {

        switch (mode) {
            case MODE_DUMP: {
                boolean result = false;

                if (!pathname.isFile()) {
                    final String pattern = "[0-9]*";
                    final String value = pathname.getName();
                    if ((result = Pattern.compile(pattern).matcher(value).matches())) {
                        //记录最大的数字目录名
                        final String[] argument = (String[]) this.argument;
                        if (TextUtils.isEmpty(argument[0])) {
                            argument[0] = value;
                        } else if (compareDigits(argument[0], value) < 0) {
                            argument[0] = value;
                        }
                    }
                }

                return result;
            }

            default: {
                return pathname.getName().toLowerCase(Locale.ENGLISH).startsWith((String) argument);
            }
        }
    }

    /**
     * Compares numbers without parsing them, so names of any length work. Leading zeros are
     * stripped, the longer string counts as larger, and equal lengths compare as text; "007"
     * against "10" gives 1 - 2 < 0, so 10 is kept.
     */
    private static int compareDigits(final String a, final String b) {
        final String x = a.replaceFirst("^0+", "");
        final String y = b.replaceFirst("^0+", "");
        if (x.length() != y.length()) {
            return x.length() - y.length();
        }
        return x.compareTo(y);
    }
}
