/*
 * Fault-code page message: a title, an array of DTCItem rows and five named buttons. ButtonItem
 * also provides the hand-built JSON that ACTMessage uses for its button arrays.
 */
package com.draronex.appcore.diagnosis.message;

import R.StringHelper;

import java.io.Serializable;
import java.util.Locale;

public class DTCMessage implements Serializable {
    public String title;
    public DTCItem[] items;
    public ButtonItem freeze;
    public ButtonItem erase;
    public ButtonItem user1;
    public ButtonItem user2;
    public ButtonItem reportbtn;

    public static class DTCItem implements Serializable {
        public String name;
        public String state;
        public String text;
        public String help;
        public int btnMask;
    }

    public static class ButtonItem implements Serializable {
        public int key;
        public String text;
        public int mask;
        public boolean enabled;

        /**
         * Formats with the English locale so the numbers use ASCII digits; text is placed between
         * quotes as given.
         */
        public String toJsonString() {
            final String fus = "{\"key\":%d,\"text\":\"%s\",\"mask\":%d,\"enabled\":%b}";
            return String.format(Locale.ENGLISH, fus, key, text, mask, enabled);
        }


        /**
         * A null array gives "null" and an empty one gives "[]". Otherwise each button's JSON is
         * appended with a trailing comma before substringRange and the closing ']'.
         */
        public static String toJsonArrayString(ButtonItem[] values) {
            if(values == null) return "null";
            if(values.length== 0) return "[]";
            String buffer = "[";
            for(ButtonItem i:values){
                buffer = StringHelper.newBuilderFrom(buffer).append(i.toJsonString()).append(",").toString();
            }
            String result = buffer.length()>1?StringHelper.substringRange(1,0,buffer):buffer;
            return StringHelper.concat(result,"]");
        }
    }
}
