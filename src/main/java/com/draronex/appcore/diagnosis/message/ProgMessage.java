package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 19: progress lines, each with its text, value, button text and flag.
 */
public class ProgMessage implements Serializable {
    public String title;
    public ProgItem[] items;

    public static class ProgItem implements Serializable {
        public int id;
        public String explain;
        public String value;
        public String buttonText;
        public int flag;
    }
}
