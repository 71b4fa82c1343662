package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * Payload of the IDM control message: the IDM number and the package it is for.
 */
public class CtrlIDMMessage implements Serializable {
    public long idm;
    public String packName;
}
