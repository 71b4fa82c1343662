package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 30: an ADAS calibration page with its images and the abort/retry/ignore buttons.
 */
public class AdasMessage implements Serializable {
    public String title;
    public String contentTitle;
    public String contentText;
    public PictureInfo[] images;
    public DTCMessage.ButtonItem[] buttons;

    public static class PictureInfo implements Serializable {
        public String url;
        public String tips;
    }
}
