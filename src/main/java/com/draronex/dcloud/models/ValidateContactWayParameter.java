package com.draronex.dcloud.models;

/**
 * Validation of a contact way.
 */
public class ValidateContactWayParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
