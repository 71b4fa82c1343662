package com.draronex.appcore.database;

import app.database.DatabaseModel;

/**
 * 未知VIN的model
 */
public class UnknownVinModel extends DatabaseModel {
    public String vin;
    /**
     * Numeric time here, unlike the string time in WelmeRexModel.
     */
    public long time;
    public String ver;
    public int reg_id;
}
