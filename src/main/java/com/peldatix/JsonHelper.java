package com.peldatix;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the arguments that the web UI passes to a plugin action; a missing or mistyped value
 * gives the empty value of its type.
 */
public final class JsonHelper {

    public static String getStringAt(JSONArray args, int index) {
        return args == null ? "" : args.optString(index, "");
    }

    public static JSONObject getFirstJsonObjectSafe(JSONArray args) {
        JSONObject json = args == null ? null : args.optJSONObject(0);
        if (json == null && args != null) {
            try {
                json = new JSONObject(args.optString(0, "{}"));
            } catch (Exception e) {
                json = null;
            }
        }
        return json == null ? new JSONObject() : json;
    }

    public static int getIntValue(String name, JSONObject json) {
        return json == null ? 0 : json.optInt(name, 0);
    }

    public static int[] getIntArray(String name, JSONObject json) {
        JSONArray array = json == null ? null : json.optJSONArray(name);
        if (array == null) {
            return new int[0];
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i, 0);
        }
        return values;
    }

    public static String[] getStringArray(JSONArray args, int from) {
        if (args == null || args.length() <= from) {
            return new String[0];
        }
        String[] values = new String[args.length() - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.optString(from + i, "");
        }
        return values;
    }
}
