package com.draronex.appcore.datastreamplay;

import com.draronex.appcore.diagnosis.message.CDSMessage;

/**
 * State of the data-stream player for the web UI: state START, FRAME or STOP, the frame shown and
 * the frame count, the frame's CDS message, and an error (0 none; 40001 file not found, 40002 bad
 * format, 40003 read failure).
 */
public class DataStreamPlayerNotification {
    private String state;
    private int currentFrameIndex;
    private int frameCount;
    private CDSMessage frameData;
    private int errorCode;
    private String errorText;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    public void setCurrentFrameIndex(int currentFrameIndex) {
        this.currentFrameIndex = currentFrameIndex;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public CDSMessage getFrameData() {
        return frameData;
    }

    public void setFrameData(CDSMessage frameData) {
        this.frameData = frameData;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
