package com.draronex.dcloud.models;

/**
 * Activation of a subscription card.
 */
public class ActivateSubscriptionServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
