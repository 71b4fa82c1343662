package com.draronex.dcloud.oem.fca.model;

/**
 * Reply of the AutoAuth AD request: the gateway's answer to the ECU challenge.
 */
public class FCAADRequestResult extends FCABaseResult {
    public String sgwChallengeResponse;
    public String sessionID;
}
