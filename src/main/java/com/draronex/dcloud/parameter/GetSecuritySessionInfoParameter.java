package com.draronex.dcloud.parameter;

/**
 * Handshake of a secure session: device id, a random number and the AES key of the session.
 */
public class GetSecuritySessionInfoParameter extends BaseParameter implements java.io.Serializable {
    public String cpuId;
    public int random;
    public String aesPassword;
}
