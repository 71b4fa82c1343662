package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 22: the hidden-function form: function data and data source as hex, the input fields
 * and the buttons.
 */
public class HiddenFuncMessage implements Serializable {
    public String title;
    public String prompt;
    public FunctionData functionData;
    public DataSource dataSource;
    public InputMessage.InputField[] fields;
    public DTCMessage.ButtonItem[] buttons;
    public String binData;

    public static class FunctionData implements Serializable {
        public String prompt;
        public String hexContent;
    }

    public static class DataSource implements Serializable {
        public int selectCount;
        public int selectIndex;
        public String hexContent;
    }
}
