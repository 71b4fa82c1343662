package com.draronex.diagnostic.fwcom.servicedriver.davm;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import app.service.ServiceTarget;

/**
 * 设备的APP服务驱动程序接口
 */
public interface IDAVMServiceDriver<TData extends ServiceInvokeNotification> extends ServiceTarget {

    /**
     * 连接
     *
     * @return 连接成功与否
     */
    boolean connect();

    /**
     * 控制
     *
     * @param name  指令名称
     * @param param 指令参数
     * @return true:成功执行
     */
    boolean control(String name, String param);

    /**
     * 断开
     */
    void disconnect();

    /**
     * This is redeclared from ServiceTarget. The signature must stay identical to the one there.
     */
    @Override
    long getId();

    /**
     * 获取名称
     *
     * @return 名称
     */
    String getName();

    /**
     * This is redeclared from ServiceTarget. The signature must stay identical to the one there.
     */
    @Override
    String getNotifyAction();

    /**
     * 获取最近一次运行的APP
     *
     * @return 最近一次运行的APP
     */
    DiagnosticPackageInfo getRunningPackage();

    /**
     * 运行设备APP
     *
     * @param appPackage APP程序包
     * @return 运行成功与否
     */
    boolean run(DiagnosticPackageInfo appPackage);

    /**
     * 运行设备APP
     *
     * @param appPackage APP程序包
     * @param userToken  用户标识
     * @return 运行成功与否
     */
    boolean run(DiagnosticPackageInfo appPackage, String userToken);

    /**
     * 发送指令到APP
     *
     * @param parameter 消息参数
     * @return 执行成功与否
     */
    boolean send(DAVMParameter parameter);

    /**
     * 发送指令到APP
     *
     * @param parameter 消息参数
     * @param userToken 用户标识
     * @return 执行成功与否
     */
    boolean send(DAVMParameter parameter, String userToken);

    /**
     * 发送指令到APP
     *
     * @param parameterString 消息参数
     * @return 执行成功与否
     */
    boolean send(String parameterString);

    /**
     * 发送指令到APP
     *
     * @param parameterString 消息参数
     * @param userToken       用户标识
     * @return 执行成功与否
     */
    boolean send(String parameterString, String userToken);

    /**
     * The parameter is the base notification type, not TData. An implementation that needs
     * DAVMNotification fields must check the type and cast.
     */
    @Override
    void serviceNotify(ServiceInvokeNotification notification);

    /**
     * 停止设备APP
     *
     * @param save 是否清除运行中APP的保存文件
     * @return 停止执行是否成功
     */
    boolean stop(boolean save);

    /**
     * 停止设备APP
     *
     * @param save      是否清除运行中APP的保存文件
     * @param userToken 用户标识
     * @return 停止执行是否成功
     */
    boolean stop(boolean save, String userToken);
}
