package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * UI code 42: a form whose layout the package gives as JSON; the layout is passed on as read.
 */
public class FormMessage implements Serializable {
    public String title;
    public FormLayout formLayout;

    public static class FormLayout extends JSONObject {
    }
}
