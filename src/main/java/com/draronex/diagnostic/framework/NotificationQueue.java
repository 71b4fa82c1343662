package com.draronex.diagnostic.framework;

/**
 * Per-client notification queue that NotificationScheduler drains.
 */
public final class NotificationQueue extends BaseDevice {
    // Empty class - just extends BaseDevice
}
