package com.draronex.dcloud.models;

/**
 * Binding of an ADAS part.
 */
public class AdasActivateParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
