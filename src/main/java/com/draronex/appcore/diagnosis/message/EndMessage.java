package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 14: the run has ended, with the error (0 when it ended normally) and the id of the
 * report saved for it (-1 when none).
 */
public class EndMessage implements Serializable {
    public int errorCode;
    public String errorText;
    public int reportId;
    public EndData data = new EndData();

    public static class EndData implements Serializable {
        public String packageName;
        public String showName;
    }
}
