/*
 * Carries a titled graph (speed and y-axis line values, one EngineRoteSpeed reading, the current
 * AirCylinder entries, a list of earlier cylinder snapshots, buttons and help text) and writes it
 * all as JSON by hand. toJsonString serializes each part through its own helper, then fills one
 * format string with the results. The int and cylinder array helpers share one join-and-trim
 * scheme in which null becomes JSON null and an empty array becomes []. historyLines is written as
 * an array of cylinder arrays, and the buttons are handed to DTCMessage.ButtonItem.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class PowerGraphMessage implements Serializable {

    public String title;

    public int[] speedLines;

    public EngineRoteSpeed engineRoteSpeed;

    public int[] yLines;

    public AirCylinder[] airCylinders;

    public DTCMessage.ButtonItem[] buttons;

    public List<AirCylinder[]> historyLines;

    public String helpContent;

    /**
     * These are byte values of the same type as AirCylinder.state; toJsonString writes a state as
     * its number, for example 3 for CYLINDER_STAT_PRESSED.
     */
    public static final byte CYLINDER_STAT_NONE = 0;
    public static final byte CYLINDER_STAT_DISABLE = 1;
    public static final byte CYLINDER_STAT_NORMAL = 2;
    public static final byte CYLINDER_STAT_PRESSED = 3;

    /**
     * Writes ints without quotes: {5, 10} first gives [5,10, and the trailing comma is then
     * trimmed to give [5,10]. The length check always holds in this branch.
     */
    private static String intArrayToJsonString(int[] arr) {
        String arrStr = "null";
        if (arr != null) {
            if (arr.length == 0) {
                arrStr = "[]";
            } else {
                arrStr = "[";
                int len = arr.length;
                for (int i = 0; i < len; ++i) {
                    arrStr += arr[i] + ",";
                }
                if (arrStr.length() > 1) {
                    arrStr = arrStr.substring(0, arrStr.length() - 1);
                }
                arrStr += "]";
            }
        }
        return arrStr;
    }

    /**
     * engineRoteSpeed must be set before this is called, since its toJsonString is invoked on it
     * directly. The int and cylinder arrays go through helpers that write null as JSON null, while
     * title and helpContent are placed inside quotes.
     */
    public String toJsonString() {
        String spStr = intArrayToJsonString(speedLines);
        String rsStr = engineRoteSpeed.toJsonString();
        String ylStr = intArrayToJsonString(yLines);
        String arStr = AirCylinder.toJsonArrayString(airCylinders);
        String hlStr = AirCylinder.toJsonArrayString(historyLines);
        String btStr = DTCMessage.ButtonItem.toJsonArrayString(buttons);
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"speedLines\":%s,\"engineRoteSpeed\":%s,\"yLines\":%s,\"airCylinders\":%s,\"historyLines\":%s,\"buttons\":%s,\"helpContent\":\"%s\"}",
                title, spStr, rsStr, ylStr, arStr, hlStr, btStr, helpContent);
    }

    public static class EngineRoteSpeed implements Serializable {
        public String name;
        public float percent;
        public int value;
        public String unit;

        /**
         * percent uses %s, so it is written through Float.toString: 0.75f gives 0.75 with a dot
         * whatever the locale. name and unit are quoted.
         */
        public String toJsonString() {
            return String.format(Locale.ENGLISH,
                    "{\"name\":\"%s\",\"percent\":%s,\"value\":%d,\"unit\":\"%s\"}",
                    name, percent, value, unit);
        }
        /**
         * Uses the same join-and-trim array writer as the cylinder helpers, here for an array of
         * speed readings.
         */
        public static String toJsonArrayString(EngineRoteSpeed[] rs) {
            String arrStr = "null";
            if (rs != null) {
                if (rs.length == 0) {
                    arrStr = "[]";
                } else {
                    arrStr = "[";
                    for (EngineRoteSpeed r : rs) {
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

    public static class AirCylinder implements Serializable {
        public int id;
        public byte state;
        public String name;
        public int value;

        public String toJsonString() {
            return String.format(Locale.ENGLISH,
                    "{\"id\":%d,\"state\":%d,\"name\":\"%s\",\"value\":%d}",
                    id, state, name, value);
        }

        /**
         * A null array gives null and an empty one gives []; otherwise each cylinder's object is
         * joined by commas and the trailing comma is cut.
         */
        public static String toJsonArrayString(AirCylinder[] ac) {
            String arrStr = "null";
            if (ac != null) {
                if (ac.length == 0) {
                    arrStr = "[]";
                } else {
                    arrStr = "[";
                    for (AirCylinder aci : ac) {
                        arrStr += aci.toJsonString() + ",";
                    }
                    if (arrStr.length() > 1) {
                        arrStr = arrStr.substring(0, arrStr.length() - 1);
                    }
                    arrStr += "]";
                }
            }
            return arrStr;
        }

        /**
         * Each snapshot in the list goes through the array overload, so two snapshots of two
         * cylinders give [[{..},{..}],[{..},{..}]]; a null snapshot inside the list is written as
         * null.
         */
        public static String toJsonArrayString(List<AirCylinder[]> h) {
            String arrStr = "null";
            if (h != null) {
                if (h.size() == 0) {
                    arrStr = "[]";
                } else {
                    arrStr = "[";
                    for (AirCylinder[] ac : h) {
                        arrStr += toJsonArrayString(ac) + ",";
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
