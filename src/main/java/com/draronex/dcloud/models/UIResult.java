package com.draronex.dcloud.models;

/**
 * Device UI settings: the menus the cloud hides.
 */
public class UIResult implements java.io.Serializable {
    public MenuInfo menuInfo;

    public static class MenuInfo implements java.io.Serializable {
        public java.util.List<String> softwareUndisplayList = new java.util.ArrayList<>();
    }
}
