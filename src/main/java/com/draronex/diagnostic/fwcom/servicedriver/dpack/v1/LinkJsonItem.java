package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

/**
 * One entry of a package's link.json: the path of the linked package, the vehicle it stands for,
 * the menu text shown for it and the menu it opens.
 */
public class LinkJsonItem {
    private String path;
    private String vehicle;
    private String showmenu;
    private String menu;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getShowmenu() {
        return showmenu;
    }

    public void setShowmenu(String showmenu) {
        this.showmenu = showmenu;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }
}
