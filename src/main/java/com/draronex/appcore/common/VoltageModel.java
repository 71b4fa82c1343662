/*
 * Holds a voltage value with a selection flag and the chCanLIndex and chCanHIndex channel indexes.
 */
package com.draronex.appcore.common;

import app.storage.VoltageValue;

public class VoltageModel {
    public boolean selectRes;
    public VoltageValue voltage;
    public int chCanLIndex;
    public int chCanHIndex;
}
