package com.peldatix;

import org.json.JSONArray;

/**
 * The argument at an index of a plugin action's array, as text; null where there is none.
 */
public final class JsonArgs {

    public static String getStringAt(JSONArray args, int index) {
        if (args == null || args.isNull(index)) {
            return null;
        }
        return args.optString(index, null);
    }
}
