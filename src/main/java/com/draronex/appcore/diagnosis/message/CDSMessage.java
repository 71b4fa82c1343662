/*
 * Data-stream page message: a title, button flags and texts, a visible window given by
 * winLeftIndex and winRightIndex, and an array of CDSItem rows. toJsonString() writes every row.
 * toJsonString(boolean) writes only the rows inside the window, using CDSItem.toJsonArrayString
 * with a start index and a count. copy makes a shallow duplicate of the message.
 */
package com.draronex.appcore.diagnosis.message;

import com.draronex.diagnostic.framework.DataUtils;
import R.StringHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.Locale;

public class CDSMessage implements Serializable {
    public String title;
    public boolean hasHelpBtn;
    public boolean hasUserBtn1;
    public boolean hasUserBtn2;
    public boolean hasReference;
    public boolean showRefBtn = false;
    public boolean hasReferenceReal;
    public boolean showMode;
    public String userBtn1Text;
    public String userBtn2Text;
    public int winLeftIndex;
    public int winRightIndex;
    public CDSItem[] items;

    /**
     * Shallow copy: the new message shares the same items array, so changes to its elements are
     * seen by both.
     */
    public CDSMessage copy() {
        CDSMessage c = new CDSMessage();
        c.title = title;
        c.hasHelpBtn = hasHelpBtn;
        c.hasUserBtn1 = hasUserBtn1;
        c.hasUserBtn2 = hasUserBtn2;
        c.hasReference = hasReference;
        c.hasReferenceReal = hasReferenceReal;
        c.userBtn1Text = userBtn1Text;
        c.userBtn2Text = userBtn2Text;
        c.winLeftIndex = winLeftIndex;
        c.winRightIndex = winRightIndex;
        c.showRefBtn = showRefBtn;
        c.showMode = showMode;
        c.items = items;
        return c;
    }

    /**
     * The two button texts are escaped through DataUtils.escapeString, while title goes in as
     * given; hasReferenceReal is not written.
     */
    public String toJsonString() {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"hasHelpBtn\":%b,\"hasUserBtn1\":%b," +
                        "\"hasUserBtn2\":%b,\"hasReference\":%b,\"showRefBtn\":%b,\"showMode\":%b,\"userBtn1Text\":\"%s\"," +
                        "\"userBtn2Text\":\"%s\",\"winLeftIndex\":%d,\"winRightIndex\":%d,\"items\":%s}",
                title, hasHelpBtn, hasUserBtn1, hasUserBtn2, hasReference, showRefBtn, showMode,
                DataUtils.escapeString(userBtn1Text), DataUtils.escapeString(userBtn2Text),
                winLeftIndex, winRightIndex, CDSItem.toJsonArrayString(items));
    }

    /**
     * The count is winRightIndex - winLeftIndex + 1 because both indexes are inclusive; for
     * example, left 2 and right 5 give a count of 4 and write items 2 through 5.
     */
    public String toJsonString(boolean isPrintData) {
        final Locale temp = Locale.ENGLISH;
        final String fus = "{\"title\":\"%s\",\"hasHelpBtn\":%b,\"hasUserBtn1\":%b," +
                "\"hasUserBtn2\":%b,\"hasReference\":%b,\"showRefBtn\":%b,\"showMode\":%b,\"userBtn1Text\":\"%s\"," +
                "\"userBtn2Text\":\"%s\",\"winLeftIndex\":%d,\"winRightIndex\":%d,\"items\":%s}";
        return String.format(temp, fus, title,
                hasHelpBtn, hasUserBtn1, hasUserBtn2, hasReference, showRefBtn, showMode, DataUtils.escapeString(userBtn1Text), DataUtils.escapeString(userBtn2Text),
                winLeftIndex, winRightIndex, CDSItem.toJsonArrayString(items, winLeftIndex, winRightIndex - winLeftIndex + 1));

    }


    public static class CDSItem implements Serializable {
        public String hexid;
        public long pgId;
        public String id;
        public String name;
        public String value;
        public String text;
        public String unit;
        public String help;
        public String ref;
        public String min;
        public String max;
        public String custom;
        public String realMin;
        public String realMax;
        public String refValue;
        public String refMin;
        public String refMax;

        public static String toJsonArrayString(CDSItem[] values) {
            if (values == null) return "null";
            if (values.length == 0) return "[]";
            return toJsonArrayString(values, 0, values.length);
        }

        /**
         * Writes values[winLeftIndex] onward, with count clamped to the rows that are left. For
         * example, 10 items, left 8 and count 5 set temp to 2 and write items 8 and 9. A start at
         * or past the end gives "[]". A count of zero or less leaves the buffer at "[", which is
         * closed to "[]".
         */
        public static String toJsonArrayString(CDSItem[] values, int winLeftIndex, int count) {
            if (values == null) return "null";
            if (values.length == 0) return "[]";
            if (values.length <= winLeftIndex) return "[]";

            int temp = count;
            if (count > (values.length - winLeftIndex)) {
                temp = (values.length - winLeftIndex);
            }
            String buffer = "[";
            int j = winLeftIndex + (temp);
            for (int i = winLeftIndex; i < j; i++) {
                buffer = StringHelper.newBuilderFrom(buffer).append(values[i].toJsonString()).append(",").toString();
            }
            String result = buffer.length() > 1 ? StringHelper.substringRange(1, 0, buffer) : buffer;
            return StringHelper.concat(result, "]");
        }

        public String getHexid() {
            return hexid;
        }

        /**
         * WriteNullStringAsEmpty writes null string fields as "" instead of dropping them, so
         * every item carries the same keys.
         */
        public String toJsonString() {
            return JSON.toJSONString(this, SerializerFeature.WriteNullStringAsEmpty);
        }


        /**
         * Field-by-field copy of all seventeen fields; each is a String or a long, so the copy
         * does not share mutable state with the original.
         */
        public CDSItem copy() {
            CDSItem temp = new CDSItem();
            temp.hexid = hexid;
            temp.pgId = pgId;
            temp.id = id;
            temp.name = name;
            temp.value = value;
            temp.unit = unit;
            temp.help = help;
            temp.ref = ref;
            temp.min = min;
            temp.max = max;
            temp.realMin = realMin;
            temp.realMax = realMax;
            temp.refValue = refValue;
            temp.refMin = refMin;
            temp.refMax = refMax;
            temp.text = text;
            temp.custom = custom;
            return temp;
        }
    }
}
