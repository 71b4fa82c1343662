package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * UI code 44: a Tesla menu read from the package's JSON menu file, texts translated.
 */
public class TSLMenuMessage implements Serializable {
    public String title;
    public TSLMenu[] menus;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public static class TSLMenu implements Serializable {
        public String title;
        public String description;
    }
}
