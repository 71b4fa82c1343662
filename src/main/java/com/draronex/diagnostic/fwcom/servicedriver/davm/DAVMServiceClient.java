/*
 * Drives the device app service through the generic ServiceClient. It binds with SERVICE_ACTION
 * and turns run, stop, send and control requests into call invocations on the matching API name,
 * each with an optional user token. It tracks one running package locally: run sets it and is
 * refused while it is set, send and stop need it, and only clearPackageInfo resets it. Incoming
 * notifications are read by the shared converter from the ";@;" text form into DAVMNotification
 * objects.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import R.StringHelper;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.Date;

import app.service.NotificationConverter;
import app.service.ServiceClient;
import app.service.ServiceClientListener;

/**
 * 设备APP模块服务客户机
 */
public class DAVMServiceClient extends ServiceClient implements IDAVMServiceDriver<DAVMNotification> {
    
    private static final String TAG = "DAVMServiceClient";

    /**
     * 默认名称
     */
    public static final String DEFAULT_NAME = "DAVMServiceClient";

    /**
     * 绑定服务的标识
     */
    public static final String SERVICE_ACTION = "draronex.service.action.DAVM";

    /**
     * API：控制
     */
    public static final String SERVICE_API_CTRL = "draronex.davm.ctrl";

    /**
     * API：运行服务
     */
    public static final String SERVICE_API_RUN = "draronex.davm.run";

    /**
     * API：停止服务
     */
    public static final String SERVICE_API_STOP = "draronex.davm.stop";

    /**
     * API：发送数据给APP
     */
    public static final String SERVICE_API_SEND = "draronex.davm.send";

    /**
     * 控制指令：启动低层数据日志
     */
    public static final String CTRL_START_LOW_LINK_DATA_LOG = "START_LOW_LINK_DATA_LOG";

    /**
     * 控制指令：停止低层数据日志
     */
    public static final String CTRL_STOP_LOW_LINK_DATA_LOG = "STOP_LOW_LINK_DATA_LOG";

    /**
     * 控制指令：解锁已使用密钥
     */
    public static final String CTRL_UNLOCK_USED_BY_CDS_ACT = "UNLOCK_USED_BY_CDS_ACT";

    /**
     * 控制指令：通过匹配的密钥解锁
     */
    public static final String CTRL_UNLOCK_WITH_SELECTED_KEY = "UNLOCK_WITH_SELECTED_KEY";

    /**
     * 控制指令：获取诊断文件路径
     */
    public static final String CTRL_GET_DIAGNOSTIC_PATH = "GET_DIAGNOSTIC_PATH";

    /**
     * 控制指令：停止VDI速率
     */
    public static final String CTRL_STOP_VDI_SPEED = "STOP_VDI_SPEED";

    /**
     * 通知解析器
     */
    private static final NotificationConverter converter = new NotificationConverter() {
        // Whatever the method name says, the input is handed to
        // DAVMNotification.fromCustomizedString, so the ";@;" custom text is expected here.
        @Override
        public DAVMNotification convertFromJSON(String jsonData) {
            return DAVMNotification.fromCustomizedString(jsonData);
        }
    };

    /**
     * 运行中的程序包
     */
    private DiagnosticPackageInfo runningPackage;

    /**
     * 构造函数
     * @param context 上下文
     * @param serviceClientListener 响应侦听器
     */
    public DAVMServiceClient(Context context, ServiceClientListener serviceClientListener) {
        // Passes the static converter, which is shared by every instance of this client.
        super(context, SERVICE_ACTION, serviceClientListener, converter);
        setName(DEFAULT_NAME);
    }

    /**
     * 清除运行中的程序包
     */
    public void clearPackageInfo() {

        runningPackage = null;
    }

    @Override
    public boolean control(String name, String value) {

        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Builds "name,value", using an empty value when none is given. For example,
        // control(CTRL_STOP_VDI_SPEED, null) sends "STOP_VDI_SPEED,". The user token is always
        // empty here.
        String parameter = StringHelper.newBuilderTwo(name, ",").append(TextUtils.isEmpty(value) ? "" : value).toString();
        return call(SERVICE_API_CTRL, parameter, "");
    }

    /**
     * 获取当前正在运行的程序包
     *
     * @return 运行中的程序包
     */
    @Override
    public DiagnosticPackageInfo getRunningPackage() {
        return runningPackage;
    }

    @Override
    public boolean run(DiagnosticPackageInfo info) {
        // The overloads without a token pass an empty user token.
        return run(info, "");
    }

    @Override
    public boolean send(DAVMParameter parameter) {
        return send(parameter, "");
    }

    @Override
    public boolean stop(boolean save) {
        return stop(save, "");
    }

    @Override
    public boolean run(DiagnosticPackageInfo info, String userToken) {
        if (null == info) {
            return false;
        }
        if (null != runningPackage) {
            return false;
        }
        // The package is recorded before the call and kept even when call returns false, so a
        // further run is refused until clearPackageInfo is called.
        runningPackage = info;
        return call(SERVICE_API_RUN, info.toJSON(), userToken);
    }

    @Override
    public boolean send(String parameterString) {
        return send(parameterString, "");
    }

    @Override
    public boolean stop(boolean save, String userToken) {
        if (null == runningPackage) {
            return false;
        }
        // The parameter is the app id followed by 1 when save is true and 0 otherwise; id "P1"
        // with save true gives "P1,1". runningPackage stays set afterwards.
        return call(SERVICE_API_STOP, runningPackage.getApplicationId() + "," + (save ? 0x01 : 0x00), userToken);
    }

    @Override
    public boolean send(DAVMParameter parameter, String userToken) {
        if (null == parameter) {
            return false;
        }
        if (null == runningPackage) {
            return false;
        }
        // The caller's object is changed: its app id and time are overwritten with the running
        // package's id and the current time before the line is built.
        parameter.setAppId(runningPackage.getApplicationId());
        parameter.setMessageTime(new Date());
        return call(SERVICE_API_SEND, parameter.toString(), userToken);
    }

    @Override
    public boolean send(String parameterString, String userToken) {
        if (TextUtils.isEmpty(parameterString)) {
            return false;
        }
        if (null == runningPackage) {
            return false;
        }
        // The raw line is forwarded unchanged. Unlike the DAVMParameter overload, nothing is
        // filled in, and the only check is that it is non-empty.
        return call(SERVICE_API_SEND, parameterString, userToken);
    }
}
