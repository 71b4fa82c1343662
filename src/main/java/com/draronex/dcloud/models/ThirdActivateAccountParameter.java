package com.draronex.dcloud.models;

/**
 * Activation through a third-party account.
 */
public class ThirdActivateAccountParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
