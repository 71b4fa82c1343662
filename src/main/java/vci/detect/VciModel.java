/*
 * Enum of VCI models, each holding a model code. fromModel upper-cases the input with the English
 * locale and returns the constant whose code matches exactly; it returns null for empty or
 * unmatched input.
 */
package vci.detect;

import android.text.TextUtils;

import java.util.Locale;

/**
 * VCI model
 */
public enum VciModel {
    A200_IS("A200"), A104("104"), A200_RT("A140"), A130("A130");
    private final String model;

    private VciModel(String model) {
        this.model = model;
    }

    /**
     * Finds the VciModel for a model string.
     */
    public static VciModel fromModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return null;
        }
        for (VciModel vciModel : values()) {
            // Example: "a140" becomes "A140" and returns A200_RT.
            if (vciModel.model.equals(model.toUpperCase(Locale.ENGLISH))) {
                return vciModel;
            }
        }
        return null;
    }
}
