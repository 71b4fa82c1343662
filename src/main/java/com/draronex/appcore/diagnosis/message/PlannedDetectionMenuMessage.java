package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * UI code 48: the planned-detection menu.
 */
public class PlannedDetectionMenuMessage implements Serializable {
    public String title;
    public MenuItem[] items;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public static class MenuItem implements Serializable {
        public String title;
        public String text;
    }
}
