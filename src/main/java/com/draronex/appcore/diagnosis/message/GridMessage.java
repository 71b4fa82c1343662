/*
 * Holds a titled table of string cells and builds its JSON by hand. toJsonString formats the title
 * and hands the row array to GridRow.toJsonArrayString, which calls each row's toJsonString to
 * write its cells. A null array is written as JSON null and an empty one as [].
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class GridMessage implements Serializable {

    public String title;

    public GridRow[] rows;

    public String toJsonString() {
        return String.format(Locale.ENGLISH, "{\"title\":\"%s\",\"rows\":%s}",
                title, GridRow.toJsonArrayString(rows));
    }

    public static class GridRow implements Serializable {
        public String[] cols;

        public String toJsonString() {
            // Each cell is followed by a comma and the last comma is then cut off: cols {"a","b"}
            // first gives ["a","b", and then ["a","b"]. The length check always passes in this
            // branch, since the string holds at least [ and one cell.
            String arrStr = "null";
            if (cols != null) {
                if (cols.length == 0) {
                    arrStr = "[]";
                } else {
                    arrStr = "[";
                    int len = cols.length;
                    for (int i = 0; i < len; ++i) {
                        arrStr += "\"" + cols[i] + "\",";
                    }
                    if (arrStr.length() > 1) {
                        arrStr = arrStr.substring(0, arrStr.length() - 1);
                    }
                    arrStr += "]";
                }
            }
            return String.format(Locale.ENGLISH,
                    "{\"cols\":%s}",
                    arrStr);
        }

        /**
         * Uses the same join-and-trim scheme as the cells, with one row object per element.
         */
        public static String toJsonArrayString(GridRow[] rows) {
            String arrStr = "null";
            if (rows != null) {
                if (rows.length == 0) {
                    arrStr = "[]";
                } else {
                    arrStr = "[";
                    for (GridRow r : rows) {
                        arrStr += r.toJsonString() + ",";
                    }
                    if (arrStr.length() > 1) {
                        arrStr = arrStr.substring(0, arrStr.length() - 1);
                    }
                    arrStr += "]";
                }
            }
            return arrStr;
        }
    }
}
