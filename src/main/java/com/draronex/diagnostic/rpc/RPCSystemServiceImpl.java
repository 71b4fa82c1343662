/*
 * Dispatches client invocations for the RPC system service. onRegistered gives each session its
 * own RpcNotificationSender, and onUnregister drops it. doInvoke maps four API names to handlers;
 * each handler resolves the param string through the route registry to a ChannelGroup and then a
 * RequestRouter, attaches the session's sender to that router and routes the param. A missing
 * registry, group, router or sender, or an unknown API name, yields false.
 */
package com.draronex.diagnostic.rpc;

import app.ota.RequestRouter;
import app.ota.RouteRegistry;
import app.ota.RpcNotificationSender;

import app.echo.ChannelGroup;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.framework.DefaultRecordCache;
import com.draronex.diagnostic.framework.NotificationQueueManager;
import com.draronex.diagnostic.framework.NotificationSchedulerManager;
import com.draronex.diagnostic.framework.ServiceImplBase;
import com.draronex.diagnostic.framework.DefaultSession;

/**
 * 远程过程调用(RPC)系统服务实现
 */
public class RPCSystemServiceImpl extends ServiceImplBase {

    private static final String TAG = "RPCSystemServiceImpl";

    /**
     * The only API names doInvoke accepts; any other name falls through to false.
     */
    public static final String SERVICE_API_READ = "draronex.rpc.read";
    public static final String SERVICE_API_WRITE = "draronex.rpc.write";
    public static final String SERVICE_API_CLOSE_CHANNEL = "draronex.rpc.channel.close";
    public static final String SERVICE_API_CONTROL = "draronex.rpc.control";

    private Context context;
    private String culture;
    private RouteRegistry rpcServer;

    public RPCSystemServiceImpl(Context context,
                                String culture,
                                RouteRegistry rpcServer,
                                DefaultRecordCache recordCache,
                                NotificationQueueManager queueManager,
                                NotificationSchedulerManager schedulerManager) {
        super(recordCache, queueManager, schedulerManager);
        this.context = context;
        this.culture = culture;
        this.rpcServer = rpcServer;
    }

    @Override
    public void onRegistered(DefaultSession session) {
        // The sender keeps a back-reference to its session and the session holds the sender, so
        // the handlers can later fetch it from the session.
        RpcNotificationSender rpcSender = new RpcNotificationSender();
        rpcSender.session = session;

        session.rpcSender = rpcSender;
    }

    @Override
    public void onUnregister(DefaultSession session) {
        // With the sender cleared, later invocations from this session return false instead of
        // routing.
        session.rpcSender = null;
    }

    // process invoke function
    @Override
    public boolean doInvoke(DefaultSession session, String api, String param, String option) {
        // Logs the full param string on every call.
        Log.i(TAG, "client " + session.clientId + " doInvoke " + api + " with " + param);

        // Without a registry nothing can be routed, so every API fails.
        if (rpcServer == null) return false;

        // Example: doInvoke(s, "draronex.rpc.write", h, o) calls write(s, h), which calls doRPC(s,
        // h) and returns its result.
        switch (api) {
            case SERVICE_API_READ:
                return read(session, param);
            case SERVICE_API_WRITE:
                return write(session, param);
            case SERVICE_API_CLOSE_CHANNEL:
                return closeChannel(session, param);
            case SERVICE_API_CONTROL:
                return control(session, param);
        }

        return false;
    }

    // the follow function implement each invoke function

    private boolean read(DefaultSession session, String rpcHead) {
        // The same rpcHead string selects both the group and the channel inside it.
        ChannelGroup channelGroup = rpcServer.findRoute(rpcHead);
        if (channelGroup != null) {
            RequestRouter requestRouter = channelGroup.findChannel(rpcHead);
            if (requestRouter != null) {
                // The router is shared, so the sender is attached and routed under its lock. A
                // session without a sender returns false.
                synchronized (requestRouter) {
                    RpcNotificationSender rpcNotificationSender = (RpcNotificationSender) session.rpcSender;
                    if (rpcNotificationSender == null) return false;
                    requestRouter.session = rpcNotificationSender;
                    return requestRouter.route(rpcHead);
                }
            }
        }
        return false;
    }

    /**
     * write, closeChannel and control all delegate to doRPC, whose steps match read's.
     */
    private boolean write(DefaultSession session, String rpcHead) {
        return doRPC(session, rpcHead);
    }

    private boolean closeChannel(DefaultSession session, String rpcHead) {
        return doRPC(session, rpcHead);
    }

    private boolean control(DefaultSession session, String rpcHead) {
        return doRPC(session, rpcHead);
    }

    /**
     * Resolves group and router from rpcHead. Under the router's lock it points the router's
     * session field at this session's sender and routes, so the last routing session owns replies
     * until the next call.
     */
    private boolean doRPC(DefaultSession session, String rpcHead) {
        ChannelGroup channelGroup = rpcServer.findRoute(rpcHead);
        if (channelGroup != null) {
            RequestRouter requestRouter = channelGroup.findChannel(rpcHead);
            if (requestRouter != null) {
                synchronized (requestRouter) {
                    RpcNotificationSender rpcNotificationSender = (RpcNotificationSender) session.rpcSender;
                    if (rpcNotificationSender == null) return false;
                    requestRouter.session = rpcNotificationSender;
                    return requestRouter.route(rpcHead);
                }
            }
        }
        return false;
    }
}
