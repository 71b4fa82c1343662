package com.draronex.dcloud.models;

/**
 * Registration of a new device.
 */
public class RegisterParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
