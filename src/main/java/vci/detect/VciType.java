/*
 * Enum of VCI types, each holding a code. fromType upper-cases the input with the English locale,
 * returns the constant whose code matches exactly, and returns null for empty or unknown input.
 */
package vci.detect;

import android.text.TextUtils;

import java.util.Locale;

/**
 * vci type
 */
public enum VciType {

    VCI_85("133"), VCI_A2("162");

    private final String type;

    VciType(String type) {
        this.type = type;
    }

    public static VciType fromType(String type) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        for (VciType vciType : values()) {
            if (vciType.type.equals(type.toUpperCase(Locale.ENGLISH))) {
                return vciType;
            }
        }
        return null;
    }
}
