package com.draronex.dcloud.oem.fca.model;

/**
 * Reply of the AutoAuth login: the bearer token of the later calls.
 */
public class FCALoginResult {
    public String IdToken;
}
