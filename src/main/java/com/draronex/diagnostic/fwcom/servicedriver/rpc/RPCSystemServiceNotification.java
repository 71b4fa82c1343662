/*
 * A pooled notification that carries a Base64 string payload. Instances come from a Netty Recycler
 * through newInstance, or are built from JSON by parseJson. onRecycle clears the payload and hands
 * the object back to the pool through its handle.
 */
package com.draronex.diagnostic.fwcom.servicedriver.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import app.rpc.NotificationRecycler;

import io.netty.util.Recycler;

import java.io.Serializable;

/**
 * 远程过程调用(RPC)系统服务通知
 */
public class RPCSystemServiceNotification extends ServiceInvokeNotification implements Serializable {

    private static final Recycler<RPCSystemServiceNotification> RECYCLER = new NotificationRecycler();

    public static RPCSystemServiceNotification newInstance() {
        return RECYCLER.get();
    }

    public static RPCSystemServiceNotification parseJson(String data) {
        return JSON.parseObject(data, RPCSystemServiceNotification.class);
    }

    private String base64Data;

    public String getBase64Data() {
        return this.base64Data;
    }

    public void setBase64Data(String base64Data) {
        this.base64Data = base64Data;
    }

    /**
     * Kept out of JSON in both directions, so the handle is never written or read. An object built
     * by parseJson therefore has a null handle and is never returned to the pool.
     */
    @JSONField(serialize = false, deserialize = false)
    public Recycler.Handle<RPCSystemServiceNotification> recyclerHandle;

    @Override
    public void onRecycle() {
        // The payload is cleared before the handle returns this object, so a reused instance never
        // carries the previous Base64 data.
        this.base64Data = null;
        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }
}
