package com.draronex.settings;

/**
 * Holds the object that hosts a request, e.g. the activity that starts an intent for a result.
 */
public class HostHolder {

    public Object host;
}
