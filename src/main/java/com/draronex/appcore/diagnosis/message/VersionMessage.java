package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 8: ECU version lines (name/value) with the page buttons.
 */
public class VersionMessage implements Serializable {
    public String title;
    public VersionItem[] items;
    public DTCMessage.ButtonItem[] buttons;
    public boolean canSelectItem;

    public static class VersionItem implements Serializable {
        public String name;
        public String value;
        public int key;
        public String text;
        public int mask;
        public boolean enabled;
    }
}
