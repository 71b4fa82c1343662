package com.draronex.diagnostic.framework;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommonUtils {

    /**
     * Returns the lexicographically larger string; a null or empty argument yields the other one,
     * e.g. ("", "b") gives "b".
     */
    public static String maxString(String v1, String v2) {
        if (!TextUtils.isEmpty(v1) && !TextUtils.isEmpty(v2)) {
            return v1.compareTo(v2) > 0 ? v1 : v2;
        } else {
            return TextUtils.isEmpty(v1) ? v2 : v1;
        }
    }

    /**
     * Returns the numerically smaller of two bound strings, or the non-empty one.
     */
    public static String minString(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        try {
            return Float.parseFloat(a) <= Float.parseFloat(b) ? a : b;
        } catch (NumberFormatException e) {
            return b;
        }
    }

    public static boolean isNumeric(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        } else {
            String numStr = number.trim();
            Matcher matcher = NUMBER_PATTERN.matcher(numStr);
            if (!matcher.matches()) {
                return false;
            } else {
                return true;

            }
        }
    }

    /**
     * Optional minus, digits, then an optional dot and digits: "-12.5" and "3." match, while ".5"
     * and "+1" do not.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("-?[0-9]+\\.?[0-9]*");

    public static void addNotchFlag(Window window) {
        WindowManager.LayoutParams lp = null;
        if (window == null) {
            return;
        }
        try {
            lp = window.getAttributes();
            if (Build.VERSION.SDK_INT >= 28) {
                // lets the window lay out into the notch area
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            window.setAttributes(lp);
        } catch (Exception e) {
            Log.e("test", "hw add notch screen flag api error");
        }
    }

    /**
     * True for a garbled text: one holding the replacement character, or one where more than 40%
     * of the characters left after dropping white space and punctuation are neither letters
     * (CJK ideographs included) nor digits. A null or empty text is not garbled.
     */
    public static boolean isMessyCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (text.indexOf('\uFFFD') >= 0) {
            return true;
        }
        String stripped = text.replaceAll("[\\s\\p{P}]", "");
        if (stripped.length() == 0) {
            return false;
        }
        int messy = 0;
        for (char c : stripped.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) {
                messy++;
            }
        }
        return (float) messy / stripped.length() > 0.4f;
    }
}
