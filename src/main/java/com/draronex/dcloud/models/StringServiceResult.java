package com.draronex.dcloud.models;

/**
 * Result of a cloud call that answers one string.
 */
public class StringServiceResult implements java.io.Serializable {
    public String String;
}
