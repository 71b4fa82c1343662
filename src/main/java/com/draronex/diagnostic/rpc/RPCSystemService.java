/*
 * An Android AIDL service that, on creation, builds a PatchManager holder, a route registry with
 * "vci" and "fs" channel groups, and the RPCSystemServiceImpl that becomes its binder, each at
 * most once. When it creates the holder it also registers a Bluetooth broadcast receiver on the
 * shared BleVciHelper. onDestroy unregisters that receiver before the base class tears down. The
 * helper's registered flag, read and written under the helper's lock, makes repeated create and
 * destroy calls register and unregister at most once.
 */
package com.draronex.diagnostic.rpc;

import app.ota.RouteRegistry;

import app.echo.ChannelGroup;

import app.receiver.BroadcastDispatcher;

import android.content.IntentFilter;

import com.draronex.diagnostic.framework.AIDLService;

import patch.PatchManager;

import bluetooth.BleVciHelper;

import java.util.HashMap;

/**
 * RPC服务
 */
public class RPCSystemService extends AIDLService {

    public PatchManager holder;
    public RPCSystemServiceImpl serviceImpl;
    public RouteRegistry rpcServerRegistry;

    @Override
    public final void onCreate() {
        super.onCreate();

        // Each block below is guarded by a null check, so a second onCreate on the same object
        // reuses the parts already built.
        if (holder == null) {
            PatchManager keeper = new PatchManager(this);
            holder = keeper;

            // watch bluetooth connection changes while the service is alive
            BleVciHelper vciHelper = BleVciHelper.getInstance(this);
            // Locking the shared helper and testing its flag keeps the receiver from being
            // registered twice, even across service instances that share the helper.
            synchronized (vciHelper) {
                if (!vciHelper.registered) {
                    vciHelper.receiver = new BroadcastDispatcher(vciHelper, 6);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                    filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
                    vciHelper.context.registerReceiver(vciHelper.receiver, filter);
                    vciHelper.registered = true;
                }
            }
        }

        if (rpcServerRegistry == null) {
            RouteRegistry registry = new RouteRegistry();
            HashMap<String, ChannelGroup> map = new HashMap<>();
            registry.routes = map;
            map.put("vci", new ChannelGroup("vci", 1));
            map.put("fs", new ChannelGroup("fs", 0));
            rpcServerRegistry = registry;
        }

        // The registry must already exist here because it is passed in. clientRegistry,
        // serviceRegistry and processor come from AIDLService, and the culture string is fixed to
        // en-US.
        if (serviceImpl == null) {
            binder = serviceImpl = new RPCSystemServiceImpl(
                    this,
                    "en-US",
                    rpcServerRegistry,
                    clientRegistry,
                    serviceRegistry,
                    processor);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            PatchManager holder = this.holder;
            if (holder != null) {
                // The helper is found through the holder's host, cast to this service type. If
                // that cast or the unregister throws, the catch below logs it.
                BleVciHelper vciHelper = BleVciHelper.getInstance((RPCSystemService) holder.host);
                synchronized (vciHelper) {
                    if (vciHelper.registered) {
                        vciHelper.context.unregisterReceiver(vciHelper.receiver);
                        vciHelper.registered = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when unregistering fails, since that exception is caught and only printed.
        super.onDestroy();
    }
}
