package com.draronex.dcloud.models;

/**
 * Customer feedback.
 */
public class FeedBackParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
