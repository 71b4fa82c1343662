package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * What the cloud asks to do with one diagnostic software: oper_type "delete" or "hide".
 */
public class DiagConfigModel implements Serializable {
    public String soft_code;
    public String oper_type;
}
