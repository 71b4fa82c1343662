package com.draronex.dcloud.result;

/**
 * Secure session: its id and the seconds it stays valid.
 */
public class GetSecuritySessionInfoResult implements java.io.Serializable {
    public String sessionId;
    public long remainingExpirationTime;
}
