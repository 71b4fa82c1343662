package com.draronex.dcloud.models;

/**
 * Login of the device.
 */
public class LoginServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String ClientID;
    public String NetworkTag;
    public int TimeOffset;
}
