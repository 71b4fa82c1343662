package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Titled list whose JSON is built by hand in toJsonString.
 */
public class TListMessage implements Serializable {
    public String title;
    public Item[] items;

    private static String escapeJson(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static class Item implements Serializable {
        public int status;
        public String text;
        public String help;

        public String toJsonString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{");
            stringBuilder.append("\"status\":").append(status);
            stringBuilder.append(",\"text\":").append("\"").append(text == null ? "" : text).append("\"");
            stringBuilder.append(",\"help\":").append("\"").append(help == null ? "" : help).append("\"");
            stringBuilder.append("}");
            return stringBuilder.toString();
        }
    }

    /**
     * A null title becomes "" and is written back into the field. When items is null, the "items"
     * key is left out entirely.
     */
    public String toJsonString() {
        if (title == null) {
            title = "";
        }
        if (items == null) {
            return "{" + "\"title\":" + "\"" + escapeJson(title) + "\"" + "}";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"title\":" + "\"" + escapeJson(title) + "\"");
        stringBuilder.append(",\"items\":[");
        int count = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                continue;
            }
            // count tracks entries already written, so a comma goes before every entry except the
            // first. Null slots are skipped, so [a, null, b] gives "{a},{b}".
            if (count++ >= 1) {
                stringBuilder.append("," + items[i].toJsonString());
            } else {
                stringBuilder.append(items[i].toJsonString());
            }
        }
        stringBuilder.append("]");
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

}
