/*
 * A pooled notification that flags whether data collection has finished. newInstance takes an
 * instance from a Netty Recycler, parseJson builds one from JSON, and onRecycle resets the flag
 * and then returns the object to the pool.
 */
package com.draronex.diagnostic.fwcom.servicedriver.torveno;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import app.torveno.TorveNoNotificationRecycler;

import io.netty.util.Recycler;

import java.io.Serializable;

/**
 * 性能八爪鱼服务通知
 */
public class TorveNoServiceNotification extends ServiceInvokeNotification implements Serializable {

    private static final Recycler<TorveNoServiceNotification> RECYCLER = new TorveNoNotificationRecycler();

    private boolean isCollectOK;

    public static TorveNoServiceNotification newInstance() {
        return RECYCLER.get();
    }

    public static TorveNoServiceNotification parseJson(String data) {
        return JSON.parseObject(data, TorveNoServiceNotification.class);
    }

    // 数据收集完成标志

    public boolean isCollectOK() {
        return isCollectOK;
    }

    public void setCollectOK(boolean collectOK) {
        isCollectOK = collectOK;
    }

    /**
     * Excluded from JSON in both directions. An instance built by parseJson has no handle, so its
     * onRecycle only resets the flag.
     */
    @JSONField(serialize = false, deserialize = false)
    public Recycler.Handle<TorveNoServiceNotification> recyclerHandle;

    @Override
    public void onRecycle() {
        // Reset before recycling so a reused instance starts with the flag false.
        this.isCollectOK = false;
        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }
}
