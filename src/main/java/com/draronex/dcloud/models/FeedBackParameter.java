package com.draronex.dcloud.models;

/**
 * Customer feedback: its text and the way to contact the customer.
 */
public class FeedBackParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public String Content;
    public String Contact;
}
