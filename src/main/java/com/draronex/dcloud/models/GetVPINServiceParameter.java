package com.draronex.dcloud.models;

/**
 * Query of a vehicle PIN.
 */
public class GetVPINServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
