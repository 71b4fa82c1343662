/*
 * Holds one notification message (app id, type, code, content and time) and reuses instances
 * through a Netty Recycler. newInstance takes one from the pool, and onRecycle resets the five
 * message fields to their defaults before returning the object through its handle. parseFromJson
 * produces a DAVMNotification rather than this class. toJson is overridden to emit the inherited
 * customized string instead of fastjson output.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.framework.DateFormatter;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.pelnezo.DavmNotificationRecycler;

/**
 * 诊断功能包发来的通知包装类
 */
public class DummyDAVMNotification extends ServiceInvokeNotification implements Serializable {

    private static final Recycler<DummyDAVMNotification> RECYCLER = new DavmNotificationRecycler();

    public static DummyDAVMNotification newInstance() {
        return RECYCLER.get();
    }

    /**
     * @param jsonText 文本
     */
    public static DAVMNotification parseFromJson(final String jsonText) {
        // Returns a new DAVMNotification built by fastjson, not a pooled instance of this class.
        return JSON.parseObject(jsonText, DAVMNotification.class);
    }

    private String appId;
    /** 包通知消息类型值 */
    private int messageType;
    /** 包通知消息代码值 */
    private int messageCode;
    /** 包通知内容 */
    private Object messageContent;
    /** 包通知消息时间 */
    private Date messageTime;

    /**
     * Excluded from JSON both ways, so parsing never sets it and output never includes it; without
     * a handle, onRecycle only resets the fields.
     */
    @JSONField(deserialize = false, serialize = false)
    public Recycler.Handle<DummyDAVMNotification> recyclerHandle;

    /**
     * One formatter with the pattern year-month-day hour:minute:second, shared by the whole class.
     */
    public static SimpleDateFormat simpleDateFormat = DateFormatter.createFormat("yyyy-MM-dd HH:mm:ss");

    public String getAppId() {
        return appId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public int getMessageType() {
        return messageType;
    }

    @Override
    public void onRecycle() {
        this.appId = null;
        this.messageType = 0;
        this.messageCode = 0;
        this.messageContent = null;
        this.messageTime = null;
        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Gives the customized string form from the superclass in place of a fastjson serialization of
     * these fields.
     */
    @Override
    public String toJson() {
        return toCustomizedString();
    }

}
