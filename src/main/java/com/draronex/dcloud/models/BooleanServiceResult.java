package com.draronex.dcloud.models;

/**
 * Result of a cloud call that answers yes or no.
 */
public class BooleanServiceResult implements java.io.Serializable {
    public boolean IsOK;
}
