package com.draronex.diagnostic.framework;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public final class UrlFormats {

    public static final DecimalFormat createDecimalFormat(String format) {
        // English symbols keep '.' as the decimal separator on every device locale.
        return new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    // 匹配完整URL头和域名的正则表达式
    public static final Pattern URL_PATTERN = Pattern.compile("^(https?|ftp)://([^/]+)");

}
