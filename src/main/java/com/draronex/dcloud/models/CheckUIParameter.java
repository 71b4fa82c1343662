package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Device data of the web UI check (dev/ui): serial, model, hardware id, OS version, characters.
 */
public class CheckUIParameter implements Serializable {
    public String sno;
    public String model;
    public String hwid;
    public String osv;
    public String characters;
}
