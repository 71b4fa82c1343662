package com.draronex.appcore.database;

import app.database.DatabaseModel;

/**
 * One row of try_out: the number of trial uses recorded for a package id.
 */
public class TryoutModel extends DatabaseModel {
    public String dpkg_id;
    /**
     * Boxed, so a row read without a times column leaves it null.
     */
    public Integer times;
}
