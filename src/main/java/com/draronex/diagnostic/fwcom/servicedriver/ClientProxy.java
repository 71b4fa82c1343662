/*
 * Receives notification strings through the IClientInterface binder stub, unpacks any marked
 * "B64-ZIP:", turns each into a notification object with the converter and hands it to the
 * callback target. If either reference given at construction is null, every notification is
 * dropped.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.framework.IClientInterface;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import app.service.NotificationConverter;
import app.service.ServiceTarget;
import app.util.DeviceUtils;

/**
 * 客户机代理
 *
 */
public class ClientProxy <TData extends ServiceInvokeNotification> extends IClientInterface.Stub {

    /**
     * 通知转换器
     */
    public final NotificationConverter converter;

    /**
     * 通知目标
     */
    public final ServiceTarget callback;

    /**
     * 构造函数
     * @param callback 通知目标
     * @param converter 通知转换器
     */
    public ClientProxy(ServiceTarget callback, NotificationConverter converter) {
        this.callback = callback;
        this.converter = converter;
    }

    @Override
    public void serviceNotify(String jsonData) {

        // 验证
        if (null == callback) {
            return;
        }
        if (null == converter) {
            return;
        }

        // 转换
        try {

            // gzip解压
            if (!TextUtils.isEmpty(jsonData) && jsonData.startsWith("B64-ZIP:")) {
                // The marker is 8 characters long, so substring(8) leaves only the Base64 text.
                // That text is decoded to bytes and gunzipped back into the plain string the
                // converter expects.
                jsonData = DeviceUtils.gzipDecompressToString(Base64.decode(jsonData.substring(8), Base64.NO_PADDING));
            }

            // 调用通知
            callback.serviceNotify(converter.convertFromJSON(jsonData));

        } catch (Exception e) {
            // Decoding, conversion and callback failures all end here with a printed stack trace,
            // so the notification is lost and nothing reaches the binder caller.
            e.printStackTrace();
        }
    }
}
