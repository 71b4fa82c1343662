package com.draronex.appcore;

import app.comm.channel.DeviceListener;
import app.pelnezo.DavmClient;
import app.diag.InstallEvent;
import app.plugin.ServiceResultHolder;
import app.plugin.UpdateListener;
import app.service.ServiceClientListener;
import mark.PackageMark;
import socket.SocketBean;
import com.draronex.appcore.bralevia.BraleViaListener;
import vci.callback.ValueListener;
import vin.install.FlagState;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.PackageCallbacks;

import com.draronex.appcore.database.WelmeRexModel;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

/**
 * Single listener type for everything AppCore reports. It inherits update, package,
 * service-client, updater, device, ECU-data and value callbacks, so an implementation must supply
 * all of them.
 */
public interface AppCoreListener extends UpdateListener, PackageCallbacks, ServiceClientListener,
        IDiagnosticPackageUpdaterManagerCallback, DeviceListener, BraleViaListener, ValueListener {

    void started();

    void notifyPackageMarkIdentity(PackageMark mark);

    void onConnect(DavmClient service);

    void onCheckedPackages(OperatingResult response);

    /**
     * Receives raw bytes as a buffer with an offset and size rather than a copied array.
     */
    void onDataReceived(byte[] buffer, int offset, int size);

    /**
     * 收到Davm接口调用通知
     *
     * @param notification
     */
    void onServiceInvoke(DavmClient davmService,
                         ServiceInvokeNotification notification);

    void onConnectionChanged(boolean connected);

    void notifyServiceResult(ServiceResultHolder response);

    /**
     * 收到诊断日志消息
     *
     * @param message 诊断日志消息
     */
    void receiveDiagnosticMessage(DiagnosticMessage message);

    void onDState(int state);

    void onStateResult(StateResult result);

    /**
     * 安装状态更新
     *
     * @param args
     */
    void onInstallStateChanged(InstallEvent args);

    void onNoticeDataReceived();

    /**
     * 车型与诊断包匹配模型变更通知
     */
    void onMarkChanged(WelmeRexModel models);

    void onSocketData(SocketBean bean);

    /**
     * Counterpart of onConnect for the same DavmClient.
     */
    void onServiceDisconnected(DavmClient service);

    /** The flag state of the VCI that the channel worker read (ChannelWorker). */
    void onFlagState(FlagState flagState);

    /** The location worker ran; true when the cloud took the position. */
    void onLocationReported(boolean reported);

    /** The profile sync of ProfileSyncManager ran. */
    void onProfileSynced();

    /** The result of VersionUpdater's check for a newer UI package. */
    void onUIPackageChecked(StateResult result);
}
