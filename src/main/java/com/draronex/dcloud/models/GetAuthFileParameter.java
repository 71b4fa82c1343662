package com.draronex.dcloud.models;

/**
 * Query of an authorization file.
 */
public class GetAuthFileParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
