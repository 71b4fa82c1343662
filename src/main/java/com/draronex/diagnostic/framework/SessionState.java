/*
 * Holds plain public fields: a handle, two untyped payloads, a NotificationQueue and a
 * NotificationScheduler.
 */
package com.draronex.diagnostic.framework;

public class SessionState {

    public long handle;

    public Object payload;
    public Object extra;

    public NotificationQueue config;
    public NotificationScheduler status;
}
