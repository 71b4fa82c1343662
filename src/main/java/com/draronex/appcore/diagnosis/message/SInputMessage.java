package com.draronex.appcore.diagnosis.message;

/**
 * UI code 31: input fields shown beside a content text and an image.
 */
public class SInputMessage extends InputMessage {
    public String contentText;
    public String imgUrl;
}
