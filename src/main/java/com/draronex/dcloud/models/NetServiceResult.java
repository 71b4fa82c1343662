package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Outcome of a cloud call as handed to an INetServiceCatcher: code (0 is success), message, data.
 */
public class NetServiceResult implements Serializable {
    public int code;
    public String msg;
    public Object data;
}
