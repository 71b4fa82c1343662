package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI codes 5, 6 and 33: input fields, each typed, with its label, default values (the options of
 * a list) and the preselected value.
 */
public class InputMessage implements Serializable {
    public String title;
    public String prompt;
    public InputField[] fields;

    public enum FieldType {
        CHECKBOX, LIST, TEXT, NUMERIC, HEX, NUMERICANDCHARACTER, HEX_AND_DEC
    }

    public static class InputField implements Serializable {
        public FieldType fieldType;
        public String fieldText;
        public String[] defaultValue;
        public String selectedValue;
        public boolean enabled;
        public boolean isRequired;
        public int maxLen;
    }
}
