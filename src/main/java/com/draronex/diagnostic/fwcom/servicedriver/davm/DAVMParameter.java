/*
 * Holds one message going to a device app: app id, type, code, binary content and time. The
 * message travels as a five-field comma-separated line. toString writes the content as upper-case
 * hex and the time with the yyyy-MM-dd HH:mm:ss pattern, and parseFromJson reads that line back
 * into a pooled instance. Instances come from a netty Recycler through newInstance and go back
 * through recycle, which clears every field first.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.DataUtils;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * 与服务模块之间通信的参数
 */
public class DAVMParameter implements Serializable {
    
    /**
     * newObject runs only when the pool has no free instance. Keeping the handle is what lets
     * recycle return the object.
     */
    private static final Recycler<DAVMParameter> RECYCLER = new Recycler<DAVMParameter>() {
        @Override
        public DAVMParameter newObject(Handle<DAVMParameter> handle) {
            DAVMParameter instance = new DAVMParameter();
            instance.recyclerHandle = handle;
            return instance;
        }
    };

    /**
     * 回收对象的句柄
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMParameter> recyclerHandle;

    /**
     * APP ID
     */
    private String appId;

    /**
     * 消息类型
     */
    private int messageType;

    /**
     * 消息代码
     */
    private int messageCode;

    /**
     * 消息内容
     */
    private byte[] messageContent;

    /**
     * 消息时间
     */
    private Date messageTime;

    /**
     * 申请一个实例对象
     * @return DAVMParameter
     */
    public static DAVMParameter newInstance() {
        // A reused instance has its fields at their defaults, because recycle clears them before
        // releasing it.
        return RECYCLER.get();
    }

    /**
     * 获取APP ID
     * @return APP ID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 获取消息代码
     * @return 消息代码
     */
    public int getMessageCode() {
        return messageCode;
    }

    /**
     * 获取消息内容
     * @return 消息内容
     */
    public byte[] getMessageContent() {
        return messageContent;
    }

    /**
     * 获取消息时间
     * @return 消息时间
     */
    public Date getMessageTime() {
        return messageTime;
    }

    /**
     * 获取消息类型
     * @return 消息类型
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * 回收对象
     */
    public void recycle() {

        // Clearing first means the next newInstance caller sees defaults. After this call the
        // object must not be kept or used.
        this.appId = null;
        this.messageType = 0;
        this.messageCode = 0;
        this.messageContent = null;
        this.messageTime = null;

        if (null != recyclerHandle) {
            recyclerHandle.recycle(this);
        }
    }

    /**
     * 设置APP ID
     * @param appId APP ID
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 设置消息代码
     * @param messageCode 消息代码
     */
    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    /**
     * 设置消息内容
     * @param messageContent 消息内容
     */
    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    /**
     * 设置消息时间
     * @param messageTime 消息时间
     */
    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    /**
     * 设置消息类型
     * @param messageType 消息类型
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * 解析为参数对象
     * @param jsonParameter json
     * @return DAVMParameter
     */
    public static DAVMParameter parseFromJson(String jsonParameter) {
        if (TextUtils.isEmpty(jsonParameter)) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so "A1,3,7,0AFF," still splits into five
        // parts, the last being an empty time.
        String[] array = jsonParameter.split(",", -1);
        // Any other field count yields null rather than a partly filled object.
        if ((null == array) || (array.length != 5)) {
            return null;
        }
        // The result comes from the pool, so callers can hand it back with recycle.
        DAVMParameter instance = DAVMParameter.newInstance();
        instance.appId = array[0];
        // A non-numeric type or code throws NumberFormatException out of this method.
        instance.messageType = Integer.valueOf(array[1]);
        instance.messageCode = Integer.valueOf(array[2]);
        // Empty text means no payload. Otherwise the hex text is turned back into bytes with
        // DataUtils.hexToBytes, mirroring the hex writing in toString.
        if (TextUtils.isEmpty(array[3])) {
            instance.messageContent = null;
        } else {
            instance.messageContent = DataUtils.hexToBytes(array[3]);
        }
        // An empty or unparseable time becomes the current time.
        if (TextUtils.isEmpty(array[4])) {
            instance.messageTime = new Date();
        } else {
            try {
                // Locks the SimpleDateFormat shared with DAVMNotification, because that class is
                // not thread-safe.
                synchronized (DAVMNotification.simpleDateFormat) {
                    instance.messageTime = DAVMNotification.simpleDateFormat.parse(array[4]);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                instance.messageTime = new Date();
            }
        }
        return instance;
    }

    @NonNull
    @Override
    public String toString() {

        Locale locale = Locale.ENGLISH;
        // Null or empty content and a null time are written as empty fields. parseFromJson maps
        // these back to null content and the current time. Example: app id "A1", type 3, code 7,
        // no content and no time give "A1,3,7,,".
        String result = appId + "," + messageType + ","
                + messageCode + ","
                + ((messageContent == null) || (messageContent.length == 0) ? "" : DataUtils.bytesToHexUpper(messageContent)) + ","
                + (messageTime == null ? "" :DataUtils.formatDate("yyyy-MM-dd HH:mm:ss", messageTime));

        return result;
    }
}
