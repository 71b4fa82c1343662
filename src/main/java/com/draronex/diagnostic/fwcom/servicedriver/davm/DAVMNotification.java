/*
 * Carries one message from a device app on top of the fields held by ServiceInvokeNotification:
 * app id, type, code, content text and time. Instances come from a netty Recycler pool through
 * newInstance, from fastjson through parseFromJson, or from ";@;"-separated text through
 * fromCustomizedString, which reverses toCustomizedString. toJson also yields that text rather
 * than JSON. onRecycle clears the fields and gives a pooled instance back, so the caller must not
 * touch it afterwards.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import R.StringHelper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.DateFormatter;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设备APP消息
 */
public class DAVMNotification extends ServiceInvokeNotification implements Serializable {

    /**
     * Pool behind newInstance. newObject runs only when the pool is empty, and it binds the new
     * instance to its handle so that onRecycle can return it.
     */
    private static final Recycler<DAVMNotification> RECYCLER = new Recycler<DAVMNotification>() {

        @Override
        public DAVMNotification newObject(Handle<DAVMNotification> handle) {
            DAVMNotification instance = new DAVMNotification();
            instance.recyclerHandle = handle;
            return instance;
        }
    };

    /**
     * 标准日期格式
     */
    public static SimpleDateFormat simpleDateFormat = DateFormatter.createFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 回收对象的句柄
     */
    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMNotification> recyclerHandle;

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
    private String messageContent;

    /**
     * 消息时间
     */
    private Date messageTime;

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
    public String getMessageContent() {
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
    public void setMessageContent(String messageContent) {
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

    @Override
    public String toJson() {
        // Serialises with the custom ";@;" format, so the result is null whenever the base part is
        // empty.
        return toCustomizedString();
    }

    /**
     * 设置默认值
     */
    @Override
    public void onRecycle() {

        // This class's fields are reset to defaults before release, so a reused instance starts
        // without the previous message.
        this.appId = null;
        this.messageType = 0;
        this.messageCode = 0;
        this.messageContent = null;
        this.messageTime = null;

        // Objects built by fromCustomizedString or by fastjson have no handle, so for them
        // recycling only clears the fields.
        if (null != recyclerHandle) {
            recyclerHandle.recycle(this);
        }
    }

    @Override
    public String toCustomizedString() {
        String baseString = super.toCustomizedString();
        // An empty base part yields null rather than a record holding only this class's fields.
        if (TextUtils.isEmpty(baseString)) {
            return null;
        }
        StringBuilder builder = StringHelper.newBuilderTwo(baseString, ";@;");
        Locale locale = Locale.ENGLISH;
        // Field order must match fromCustomizedString: base fields, then app id, type, code,
        // content and time, all joined by ";@;". A null app id or content is written as the text
        // "null". Example: base "B", app "A", type 2, code 5, content "ok" gives
        // "B;@;A;@;2;@;5;@;ok;@;" followed by the formatted time.
        String content = appId + ";@;"
                + messageType + ";@;"
                + messageCode + ";@;"
                + messageContent + ";@;"
                + DataUtils.formatDate("yyyy-MM-dd HH:mm:ss", messageTime);
        return builder.append(content).toString();
    }

    /**
     * 解析为对象
     * @param customizedString 自定义文本格式
     * @return DAVMNotification
     */
    public static DAVMNotification fromCustomizedString(String customizedString) {
        if (TextUtils.isEmpty(customizedString)) {
            return null;
        }
        String[] array = customizedString.split(";@;");
        DAVMNotification instance = new DAVMNotification();
        // The base parser consumes its own leading fields and returns the index of the first field
        // belonging to this class.
        int i = ServiceInvokeNotification.fromCustomizedString(array, instance);
        instance.appId = array[i++];
        // Type and code must be decimal integers; anything else throws NumberFormatException out
        // of this method.
        instance.messageType = Integer.valueOf(array[i++]);
        instance.messageCode = Integer.valueOf(array[i++]);
        instance.messageContent = array[i++];
        try {
            // SimpleDateFormat is not thread-safe, so parsing is serialised on the shared
            // instance. DAVMParameter locks the same object.
            synchronized (simpleDateFormat) {
                instance.messageTime = simpleDateFormat.parse(array[i]);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable time falls back to the current time instead of failing the whole
            // record.
            instance.messageTime = new Date();
        }
        return instance;
    }

    /**
     * 新建一个实例
     * @return 实例
     */
    public static DAVMNotification newInstance() {
        // Reuses a recycled instance when one is pooled and otherwise creates one; hand it back
        // with onRecycle when done.
        return RECYCLER.get();
    }

    /**
     * 解析为实例
     * @param json json
     * @return 实例
     */
    public static DAVMNotification parseFromJson(String json) {
        // fastjson skips the recycler handle, so the result is never returned to the pool.
        return JSON.parseObject(json, DAVMNotification.class);
    }
}
