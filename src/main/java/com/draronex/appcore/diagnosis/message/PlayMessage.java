package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 15: a table with per-column width scale and alignment.
 */
public class PlayMessage implements Serializable {
    public String title;
    public Column[] columns;
    public Row[] rows;
    public int selectedIndex;
    public boolean notifyWhenSelectRow;

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    public static class Column implements Serializable {
        public float widthScale;
        public Alignment alignment;
    }

    public static class Row implements Serializable {
        public String[] cols;
    }
}
