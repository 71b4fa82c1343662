/*
 * This service implementation dispatches named API calls from client sessions. onRegistered
 * attaches this instance to a session and onUnregister detaches it. doInvoke routes each call by
 * its name, and collect is the only name recognised. collect parses the call's JSON into a
 * DownloadParameter and reports whether the parameter is valid.
 */
package com.draronex.torveno;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.DefaultRecordCache;
import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.framework.NotificationQueueManager;
import com.draronex.diagnostic.framework.NotificationSchedulerManager;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

public class PerformanceOctopusServiceImpl extends ServiceImplBase {

    //////////////////////////////////////////////////////////////////////
    // internal variable
    //////////////////////////////////////////////////////////////////////
    private static final String TAG = "PerfOctServiceImpl";

    /**
     * doInvoke matches the service name against this string exactly, with case counted.
     */
    public static final String SERVICE_API_COLLECT = "draronex.torveno.collect";

    //////////////////////////////////////////////////////////////////////
    // override base-class(ServiceImplBase) methods
    //////////////////////////////////////////////////////////////////////

    public PerformanceOctopusServiceImpl(DefaultRecordCache recordCache, NotificationQueueManager notificationQueueManager, NotificationSchedulerManager schedulerManager) {
        super(recordCache, notificationQueueManager, schedulerManager);
    }

    @Override
    public boolean doInvoke(DefaultSession session, String diagServiceName, String diagServiceParam, String previousTaskFolder) {
        Log.i(TAG, "client " + session.clientId + " doInvoke " + diagServiceName + " with " + diagServiceParam);

        switch (diagServiceName) {
        case SERVICE_API_COLLECT:
            // Only the client id and the raw JSON parameter are passed on. The previous task
            // folder is not used.
            return collect(session.clientId, diagServiceParam);

        default:
            return false;
        }

    }

    @Override
    public void onRegistered(DefaultSession session) {
        // Storing this instance on the session links that client's session to the service.
        // onUnregister undoes the link.
        session.service = this;
    }

    @Override
    public void onUnregister(DefaultSession session) {
        session.service = null;
    }

    //////////////////////////////////////////////////////////////////////
    // internal methods
    //////////////////////////////////////////////////////////////////////

    private boolean collect(long clientId, String json) {
        // Any exception raised while parsing or checking the parameter is caught below and
        // reported as false, the same result as an invalid parameter.
        try {
            DownloadParameter parameter = DownloadParameter.parseFromJson(json);
            if (!parameter.isValid())
                return false;

            TextUtils.isEmpty(parameter.getServiceName());
            return true;
        } catch (Exception ignored) { }
        return false;
    }

}
