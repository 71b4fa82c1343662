package com.draronex.dcloud.models;

/**
 * Request of a phone check code.
 */
public class PhoneCheckCodeParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String Phone;
}
