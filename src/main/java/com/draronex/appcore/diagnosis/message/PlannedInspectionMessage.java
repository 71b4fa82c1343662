package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * UI code 47: a planned-inspection page; type selects which of initPage/dtcPage is filled.
 */
public class PlannedInspectionMessage implements Serializable {
    public String title;
    public int type;
    public InitPage initPage;
    public String[] selectTexts;
    public DTCPage dtcPage;
    public CommonButton[] buttons;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public static class TabItem implements Serializable {
        public int type;
        public String parameter;
    }

    public static class InitPage implements Serializable {
        public String description;
        public TabItem[] tabItems;
    }

    public static class DTCItem implements Serializable {
        public String code;
        public String description;
        public TabItem[] tabItems;
    }

    public static class DTCPage implements Serializable {
        public String title;
        public DTCItem[] dtcItems;
    }
}
