/*
 * Holds one mutable flag; while it is set, DeviceCompat.getDeviceMode answers 3.
 */
package com.draronex.diagnostic.framework;

public final class StateFlags {
    public boolean enabled;
}
