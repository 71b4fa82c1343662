/*
 * Keeps one lazily created shared DateFormatter and builds date formats.
 */
package com.draronex.diagnostic.framework;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatter {

    public SimpleDateFormat dateFormat;

    public static DateFormatter instance;

    /**
     * The class lock is taken only while instance is still null. The second check stops two racing
     * threads from each creating one.
     */
    public static DateFormatter getInstance() {
        if (null == instance) {
            synchronized (DateFormatter.class) {
                if (null == instance) {
                    instance = new DateFormatter();
                }
            }
        }
        return instance;
    }

    public static SimpleDateFormat createFormat(String format) {
        // Locale.ENGLISH keeps month and day names fixed whatever the device locale.
        return new SimpleDateFormat(format, Locale.ENGLISH);
    }
}
