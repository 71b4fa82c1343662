package com.draronex.dcloud.models;

/**
 * Parameter of a cloud call that takes one string.
 */
public class StringServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String String;
}
