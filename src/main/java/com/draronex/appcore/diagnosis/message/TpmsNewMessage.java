package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 43: the TPMS page: menus, tire sensor states, programming progress, sensor
 * information and the vehicles the sensors fit.
 */
public class TpmsNewMessage implements Serializable {
    public int flag;
    public int curMenuType;
    public int idBase;
    public int pressureUnit;
    public int tempUnit;
    public int tireSelect;
    public MenuItem[] menuItems;
    public TpmsMenu[] menus;
    public TpmsTire[] tires;
    public int Diagnosised;
    public int DTCNum;
    public int DTCType;
    public int progInfoTire;
    public int progInfoState;
    public String progInfo;
    public int progProc;
    public ProgItem[] progItems;
    public boolean menuLearn;
    public String menuLearnTitle;
    public String menuLearnContent;
    public String sensorInfoTitleORIG;
    public SensorInfoOrig[] origs;
    public String sensorInfoTitleDRARONEX;
    public SensorInfoDraronex[] sensorInfoXtools;
    public CarInfo[] carInfos;

    public static class MenuItem implements Serializable {
        public int menuType;
        public String menuText;
        public int flagMenu;
    }

    public static class TpmsButton implements Serializable {
        public String btnName;
        public int btnId;
        public boolean isEnabled;
    }

    public static class TpmsMenu implements Serializable {
        public int menuType;
        public TpmsButton[] buttons;
    }

    public static class TpmsTire implements Serializable {
        public int activeState;
        public String activeId;
        public int activeIdType;
        public String OBDID;
        public int obdType;
        public String programID;
        public String programSn;
        public String pressure;
        public int pressureType;
        public String sensorInfoFreq;
        public String sensorInfoTemp;
        public String batteryInfo;
        public int batteryType;
        public int bubbleType;
        public String bubbleInfo;
    }

    public static class ProgItem implements Serializable {
        public String programID;
        public String programSn;
    }

    public static class SensorInfoOrig implements Serializable {
        public String sensorInfoKeyORIG;
        public String sensorInfoValueORIG;
    }

    public static class SensorInfoDraronex implements Serializable {
        public String sensorInfoKeyDRARONEX;
        public String sensorInfoValueDRARONEX;
    }

    public static class CarInfo implements Serializable {
        public String make;
        public String model;
        public String year;
    }
}
