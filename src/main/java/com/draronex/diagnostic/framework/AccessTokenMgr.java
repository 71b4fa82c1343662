package com.draronex.diagnostic.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last successful cloud login, which marks the session access as current.
 */
public final class AccessTokenMgr {
    private static final String PREFS_NAME = "AccessToken";
    private static final String KEY_UPDATE_TIME = "updateTime";

    private AccessTokenMgr() {
    }

    /**
     * Called after a login succeeded: stores the current time.
     */
    public static synchronized void update(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_UPDATE_TIME, System.currentTimeMillis()).apply();
    }
}
