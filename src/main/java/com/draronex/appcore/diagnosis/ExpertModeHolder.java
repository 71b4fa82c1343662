package com.draronex.appcore.diagnosis;

/**
 * The expert mode the current diagnosis runs in; 0 is the normal mode, set again at each end.
 */
public final class ExpertModeHolder {
    public static volatile int currentValue;
}
