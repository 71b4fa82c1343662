/*
 * Builds a JSON object holding a title, an all flag and two value groups, voltage and temperature.
 * Each group has min, max, a title and an array of id/text/value items. The outer toJsonString
 * delegates to GroupItem.toJsonString, which calls Item.toJsonString for each non-null entry. A
 * missing group is written as an empty object, and strings are placed between quotes without
 * escaping.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class VTValueMessage implements Serializable {
    public String title;
    public boolean all;
    public GroupItem voltage;
    public GroupItem temperature;

    public VTValueMessage() {
        this.all = false;
    }


    public static class GroupItem {
        public String min;
        public String max;
        public String title;
        public Item[] items;

        /**
         * Nulls in min, max and title are replaced in the fields themselves, not just in the
         * output, so the object reads as empty strings afterwards. items is always written, and it
         * appears as [] when the array is null or every entry is null.
         */
        public String toJsonString() {
            if (min == null) {
                min = "";
            }
            if (max == null) {
                max = "";
            }
            if (title == null) {
                title = "";
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{");
            stringBuilder.append("\"min\":" + "\"" + min + "\"");
            stringBuilder.append(",\"max\":" + "\"" + max + "\"");
            stringBuilder.append(",\"title\":" + "\"" + title + "\"");
            stringBuilder.append(",\"items\":[");
            int i = 0;
            int count = 0;
            if (items != null) {
                for (i = 0; i < items.length; ++i) {
                    if (items[i] == null) {
                        continue;
                    }
                    // The first non-null item goes in bare and each later one gets a leading
                    // comma, so a null at index 0 leaves no stray comma.
                    if (count++ >= 1) {
                        stringBuilder.append("," + items[i].toJsonString());
                    } else {
                        stringBuilder.append(items[i].toJsonString());
                    }
                }
            }
            stringBuilder.append("]");
            stringBuilder.append("}");
            return stringBuilder.toString();
        }
    }

    public static class Item {
        public int id;
        public String text;
        public String value;

        public String toJsonString() {
            StringBuilder builder = new StringBuilder(64);
            builder.append("{");
            builder.append("\"id\":").append(id);
            builder.append(",\"text\":").append("\"").append(text == null ? "" : text).append("\"");
            builder.append(",\"value\":").append("\"").append(value == null? "" : value).append("\"");
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * A null title is set to an empty string in the field itself. With a null title and a null
     * voltage, the output starts {"title":"","all":false,"voltage":{}.
     */
    public String toJsonString() {
        if (title == null) {
            title = "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"title\":" + "\"" + title + "\"");
        stringBuilder.append(",\"all\":" + all);
        if (voltage != null) {
            stringBuilder.append(",\"voltage\":" + voltage.toJsonString());
        } else {
            stringBuilder.append(",\"voltage\":{}");
        }
        if (temperature != null) {
            stringBuilder.append(",\"temperature\":" + temperature.toJsonString());
        } else {
            stringBuilder.append(",\"temperature\":{}");
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
