package com.draronex.dcloud.oem.fca.model;

/**
 * Reply of the AutoAuth AD initiate: the OEM buffer for the ECU.
 */
public class FCAADInitiateResult extends FCABaseResult {
    public String oemBuffer;
    public String sessionID;
}
