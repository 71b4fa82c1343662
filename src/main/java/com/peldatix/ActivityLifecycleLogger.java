/*
 * Registered as activity lifecycle callbacks, it writes one Android log line per lifecycle event
 * and mirrors activity state into the shared ActivityStack singleton. Creation appends the
 * activity to the stack's list, and destruction asks the stack to remove it. Each resume logs the
 * stack and then records the activity as the top one under the stack's lock. The other four events
 * only log.
 */
package com.peldatix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import app.log.DebugLogSetup;
import com.draronex.diagnostic.framework.ActivityStack;

import java.lang.ref.WeakReference;

/**
 * Logs activity lifecycle events and keeps the app's {@link ActivityStack}
 * in sync with created, resumed and destroyed activities.
 */
public final class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Dereferencing the static writer makes every callback throw NullPointerException when it
        // is null, before anything is logged.
        DebugLogSetup.debugWriter.getClass();
        Log.i("Lifecycle", "-----on activity created: " + activity.getClass().getSimpleName() + ", " + activity);
        // Appended at creation, so the list holds activities in creation order until
        // onActivityDestroyed removes them.
        ActivityStack.instance.activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DebugLogSetup.debugWriter.getClass();
        Log.e("Lifecycle", "-----on activity destroyed: " + activity.getClass().getSimpleName() + ", " + activity);
        ActivityStack.instance.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DebugLogSetup.debugWriter.getClass();
        Log.e("Lifecycle", "-----on activity paused: " + activity.getClass().getSimpleName() + ", " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        DebugLogSetup.debugWriter.getClass();
        Log.i("Lifecycle", "-----on activity resumed: " + activity.getClass().getSimpleName() + ", " + activity);
        ActivityStack activityStack = ActivityStack.instance;
        activityStack.logActivities();
        synchronized (activityStack.lock) {
            // Held weakly, so this field alone does not keep a finished activity from being
            // garbage collected, and readers must handle a cleared reference.
            activityStack.topActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        DebugLogSetup.debugWriter.getClass();
        Log.w("Lifecycle", "-----on activity save instance state: " + activity.getClass().getSimpleName() + ", " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        DebugLogSetup.debugWriter.getClass();
        Log.i("Lifecycle", "-----on activity started: " + activity.getClass().getSimpleName() + ", " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        DebugLogSetup.debugWriter.getClass();
        Log.e("Lifecycle", "-----on activity stopped: " + activity.getClass().getSimpleName() + ", " + activity);
    }
}
