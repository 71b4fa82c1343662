package com.draronex.diagnostic.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Holds the application for code that has no Context of its own. DiagnosticApplication.onCreate
 * sets {@link #application}; every getter returns it.
 */
public final class AppContextProvider {

    public static Application application;

    /** Handler on the main thread; null where the process has no main looper. */
    public static final Handler handler = Looper.getMainLooper() == null ? null : new Handler(Looper.getMainLooper());

    private AppContextProvider() {
    }

    public static Context getContext() {
        return application;
    }

    public static Context get() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    public static Context getApplicationContext() {
        return application;
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean equalsPermission(String permission, String other) {
        return TextUtils.equals(permission, other);
    }

    /** Whether some activity can handle the intent. */
    public static boolean canStartIntent(Activity activity, Intent intent) {
        return intent != null && !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
