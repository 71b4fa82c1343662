/*
 * Variant of the tty channel that talks over native comm 3 and works with the connection flag of
 * the UsbDeviceManager singleton. Opening connects, selects comm 3 and reuses the inherited
 * initializeVCI; a failed init marks the USB manager disconnected before throwing. Detection
 * reuses an existing USB connection when the manager reports one, and otherwise connects first.
 */
package com.draronex.legacycore;

import android.content.Context;

import com.ralmezo.platform.MyExport;

public class USBLegacyVCIChannel extends TtyLegacyVCIChannel {

    public static final String channelName = "USB";
    Context context;

    /**
     * 构造函数
     *
     * @param context     上下文
     * @param channelName 设备名
     */
    public USBLegacyVCIChannel(Context context, String channelName) {
        this(context);
        setName(USBLegacyVCIChannel.channelName);
    }

    /**
     * @param context 上下文
     */
    protected USBLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
        // Replaces the type 1 set by the parent constructor.
        setChannelType(8);
    }

    @Override
    protected void onOpen() throws Exception {
        boolean allowOpenChannel = false;
        allowOpenChannel = MyExport.initConnect(3, getName());
        if (!allowOpenChannel) {
            throw new Exception("no vci channel found.");
        }
        /*
         * 设置当前使用通道
         */
        MyExport.setComm(3);
        boolean isVCIInitialized = initializeVCI();
        if (!isVCIInitialized) {
            UsbDeviceManager.getInstance().setDisConnected();
            throw new Exception("can not initialize vci device.");
        }
        //通知客户端vci初始化成功.
        postChannelOpened();
    }

    /**
     * 关闭设备
     */
    @Override
    protected void onClose() {
        // Unlike the parent, closes only comm 3 and does not power the box off.
        setState(false);
        MyExport.closeComm(3);
    }

    @Override
    public void select() {
        MyExport.setComm(3);
    }

    @Override
    public boolean initializeVCIForDetectingAvailable() {
        // initConnect and setComm(3) run only when the manager is not already connected; a failed
        // connect returns false without probing.
        boolean isConnected = UsbDeviceManager.getInstance().isConnected();
        if (isConnected) {
            return init();
        } else {
            //未连接.
            boolean isConnect = MyExport.initConnect(3, getName());
            if (isConnect) {
                MyExport.setComm(3);
                return init();
            }
            return false;
        }
    }

    private boolean init() {
        // Unlike the parent version, does not call onClose on failure; it only marks the state
        // false and notifies clients.
        boolean allowInit = initializeVCI();
        if (!allowInit) {
            setState(false);
            //通知客户端关闭设备.
            postChannelClosed(false, new Exception("init vci failed when detection."));
            return false;
        }
        return true;
    }

    @Override
    public int write(byte[] data, int offset, int size) {
        return 0;
    }

    @Override
    public int read(byte[] buffer) {
        return 0;
    }

}
