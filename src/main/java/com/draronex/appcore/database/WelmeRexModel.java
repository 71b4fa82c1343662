/*
 * Base model with idm, packid and a time kept as text, unlike the numeric time in UnknownVinModel.
 */
package com.draronex.appcore.database;

import app.database.BaseModel;

public class WelmeRexModel extends BaseModel {
    public String idm;
    public String packid;
    public String time;
}
