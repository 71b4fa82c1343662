package com.draronex.dcloud.models;

/**
 * Start of an emulation.
 */
public class EmulateServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
