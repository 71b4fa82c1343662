package com.draronex.diagnostic.framework;

import java.util.regex.Pattern;

/**
 * Patterns compiled once for the whole process.
 */
public final class PatternUtils {

    /** One Chinese (CJK unified) character. */
    public static final Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");

    private PatternUtils() {
    }
}
