package com.draronex.dcloud.models;

/**
 * Query of the bound ADAS part.
 */
public class AdasQueryStateParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
