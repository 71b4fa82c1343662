package com.draronex.dcloud.models;

/**
 * Request of a check code.
 */
public class SendCheckCodeParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
