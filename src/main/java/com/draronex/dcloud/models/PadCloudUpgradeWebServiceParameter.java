package com.draronex.dcloud.models;

import com.draronex.dcloud.parameter.BaseParameter;

/**
 * Base of the upgrade-cloud request parameters: login ticket, server tag and culture.
 */
public class PadCloudUpgradeWebServiceParameter extends BaseParameter implements java.io.Serializable {
    public String Ticket;
    public String Server;
    public String CultureInfo;
}
