package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 34: an automatic test list, each item with its result, status, button and progress.
 */
public class SmartMessage implements Serializable {
    public String title;
    public String bottomBtnText;
    public int bottomBtnState;
    public SmartItem[] items;

    public static class SmartItem implements Serializable {
        public String flag;
        public String name;
        public String result;
        public String status;
        public String button;
        public int btnState;
        public int total;
        public int current;
    }
}
