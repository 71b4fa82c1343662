package com.draronex.dcloud.models;

/**
 * Request of an e-mail check code.
 */
public class EmailCheckParmeter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
