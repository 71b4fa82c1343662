package com.draronex.dcloud.models;

/**
 * Base of the pad-cloud results that carry a session.
 */
public class PadCloudWebServiceResult implements java.io.Serializable {
    public String SessionID;
}
