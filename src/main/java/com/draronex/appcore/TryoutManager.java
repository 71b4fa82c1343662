/*
 * Counts how often each key, such as a diagnosis package id or the APP key, has been tried,
 * storing the counts in TryoutDatabase. tryout adds uses, and hasLimited compares the stored count
 * with the limit given at construction.
 */
package com.draronex.appcore;

import android.content.Context;

import com.draronex.appcore.database.TryoutDatabase;
import com.draronex.appcore.database.TryoutModel;

public class TryoutManager {
    public final static String PACKAGE_ANY_DIAGNOSIS_PACKAGE = "ANY_DIAGNOSIS_PACKAGE";
    public final static String PACKAGE_APP = "APP";
    private TryoutDatabase database;
    private int tryoutTimes;

    public TryoutManager(Context context, int tryoutTimes) {
        this.database = new TryoutDatabase(context);
        this.tryoutTimes = tryoutTimes;
    }

    public boolean tryout(String key, int times) {
        // Zero or negative counts are rejected without touching the database.
        if (times <= 0)
            return false;

        // The first use of a key inserts a record; later uses go through increaseTimes.
        if (null == database.getRecord(key)) {
            TryoutModel model = new TryoutModel();
            model.times = times;
            model.dpkg_id = key;
            return database.insertRecord(model);
        } else {
            return database.increaseTimes(key, times);
        }
    }

    public boolean tryoutOnce(String key) {
        return tryout(key, 1);
    }

    public int getTryoutTimes(String key) {
        TryoutModel model = database.getRecord(key);
        if (null == model)
            return 0;
        return model.times;
    }

    public boolean hasLimited(String key) {
        // A limit of zero or less disables the check. With a limit of 3, a stored count of 3
        // returns true and a count of 2 returns false.
        if (tryoutTimes <= 0)
            return false;

        return getTryoutTimes(key) >= tryoutTimes ? true : false;
    }
}
