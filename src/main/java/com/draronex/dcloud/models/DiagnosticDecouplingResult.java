package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * The function codes enabled for one language ("default" for all others).
 */
public class DiagnosticDecouplingResult implements Serializable {
    public String lang;
    public String[] functionCodes;
}
