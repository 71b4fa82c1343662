/*
 * Builds a JSON object holding a title and a list of status/text/help items by hand. The outer
 * toJsonString replaces a null title with an empty one and escapes the title through DataUtils. It
 * leaves out the items key when the array is null, and it skips null entries so that commas only
 * separate the items that are present.
 */
package com.draronex.appcore.diagnosis.message;

import com.draronex.diagnostic.framework.DataUtils;

import java.io.Serializable;

public class TListMessage implements Serializable {
    public String title;
    public Item[] items;

    public static class Item implements Serializable {
        public int status;
        public String text;
        public String help;

        /**
         * text and help go out without escaping, and a null value is written as an empty string.
         */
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

    public String toJsonString() {
        if (title == null) {
            title = "";
        }
        if (items == null) {
            return "{" + "\"title\":" + "\"" + DataUtils.escapeString(title) + "\"" + "}";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"title\":" + "\"" + DataUtils.escapeString(title) + "\"");
        stringBuilder.append(",\"items\":[");
        int count = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                continue;
            }
            // count is tested before it is increased, so only the first non-null item goes in
            // without a leading comma; entries [a, null, b] give a,b.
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
