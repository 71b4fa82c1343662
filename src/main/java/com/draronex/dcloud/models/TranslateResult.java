package com.draronex.dcloud.models;

/**
 * Translated texts, in the order of the keys sent.
 */
public class TranslateResult implements java.io.Serializable {
    public String[] transValues;
}
