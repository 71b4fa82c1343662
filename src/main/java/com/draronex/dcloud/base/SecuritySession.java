/*
 * Holds the session id, hex AES key and early expiry time in milliseconds.
 */
package com.draronex.dcloud.base;

public final class SecuritySession {
    public String sessionId;
    public long expireTime;
    public String key;
}
