/*
 * Shared static state for the data-stream screens, plus checks on which activity is at the top of
 * the running task. markActivityDestroyed stops the shared worker's activity: the worker checks
 * the same stopped flag and drops CDS messages once it is set. The two top-activity checks ask
 * ActivityManager for a single running task and compare its top component with this app's package.
 */
package app.dialog;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import app.comm.channel.TaskRunnable;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.AppUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivityState {

    /**
     * Cleared by markActivityDestroyed, so a stop always leaves it false.
     */
    public final static AtomicBoolean sendPending = new AtomicBoolean(false);
    public static String lastValue;
    public static boolean stopping = false;
    /**
     * Set to true by StatusIconUpdater just before it shows the stop-record dialog.
     */
    public static boolean mainActivityShown = false;
    public static int counter = 0;

    /**
     * Needs AppContextHolder.worker to have an activity attached; otherwise only the send flag is
     * cleared. Setting stopped makes the worker log and skip each later CDS message, and
     * TaskRunnable with code 1 is posted to the activity's UI thread.
     */
    public static void markActivityDestroyed() {
        CdsMessageWorker worker = AppContextHolder.worker;
        DataStreamActivity activity = worker.activity;
        if (activity != null) {
            activity.stopped = true;
            activity.runOnUiThread(new TaskRunnable(activity, 1));
        }
        if (sendPending != null) {
            sendPending.set(false);
        }
    }

    /**
     * Returns true only when the top activity is in this app's package and at least one of three
     * holds: its short class name equals the DataStreamActivity class name, it equals the
     * CSVDataTraceActivity class name, or currentSerial is not empty. For example, with a
     * non-empty serial, any top activity of this package counts.
     */
    public static boolean isDataStreamActivityTop() {
        Context context = AppContextProvider.getContext();
        Object activityService = context.getSystemService("activity");
        ActivityManager am = (ActivityManager) activityService;
        List<ActivityManager.RunningTaskInfo> taskInfo;
        taskInfo = am.getRunningTasks(1);

        // A null or empty task list counts as "not on top" and gives false.
        if (taskInfo != null && !taskInfo.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
            ComponentName cn = runningTaskInfo.topActivity;
            String packageName = AppUtils.getPackageName(AppContextProvider.getContext());
            return TextUtils.equals(cn.getPackageName(), packageName)
                   && (TextUtils.equals(cn.getShortClassName(), DataStreamActivity.class.getName())
                       || (TextUtils.equals(cn.getShortClassName(), CSVDataTraceActivity.class.getName()))
                       || !TextUtils.isEmpty(DataStreamActivity.currentSerial));
        }
        return false;
    }

    /**
     * True only when the top task's activity has exactly the full class name
     * com.peldatix.MainActivity within this package.
     */
    public static boolean isMainActivityTop() {
        Context context = AppContextProvider.getContext();
        Object activityService = context.getSystemService("activity");
        ActivityManager am = (ActivityManager) activityService;
        List<ActivityManager.RunningTaskInfo> taskInfo;
        taskInfo = am.getRunningTasks(1);

        if (taskInfo != null && !taskInfo.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
            ComponentName cn = runningTaskInfo.topActivity;
            String packageName = AppUtils.getPackageName(AppContextProvider.getContext());
            return TextUtils.equals(cn.getPackageName(), packageName)
                   && TextUtils.equals(cn.getClassName(), "com.peldatix.MainActivity");
        }
        return false;
    }
}
