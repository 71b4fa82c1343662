package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 4 with flag 33: a picture page with top and bottom texts (each plain or HTML) and
 * buttons.
 */
public class ImageMessage implements Serializable {
    public int flag;
    public String title;
    public boolean isTopHtml;
    public String topPrompt;
    public int imageType;
    public String imageData;
    public boolean isBottomHtml;
    public String bottomPrompt;
    public PictureButton[] buttons;

    public static class PictureButton implements Serializable {
        public int id;
        public String text;
        public int status;
    }
}
