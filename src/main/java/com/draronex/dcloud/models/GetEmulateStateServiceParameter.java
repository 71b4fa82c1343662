package com.draronex.dcloud.models;

/**
 * Query of an emulation state.
 */
public class GetEmulateStateServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
