/*
 * Defines a channel to a VCI: its name and type, an open/close lifecycle with an establish time,
 * byte write and read calls, and state listeners that receive open and close notifications.
 */
package com.draronex.diagnostic.fwcom.vci;

import java.util.Date;

public interface IVCIChannel {
    /**
     * 通道类型
     * NONE : 无
     * BLUETOOTH : 蓝牙
     * TTY: 串口
     */
    int CHANNEL_TYPE_NONE = 0;
    /**
     * Each type is a single bit (1, 2, 4 … 0x20), so several types fit in one int, e.g. TTY|USB =
     * 0x9.
     */
    int CHANNEL_TYPE_TTY = 0x1;
    int CHANNEL_TYPE_BT = 0x2;
    int CHANNEL_TYPE_BLE = 0x4;
    int CHANNEL_TYPE_USB = 0x8;
    int CHANNEL_TYPE_SOCK = 0x10;
    int CHANNEL_TYPE_UNKNOWN = 0x20;

    /**
     * 获取通道名称
     *
     * @return 返回通道名称
     */
    String getName();

    /**
     * 是否可用
     */
    boolean isAvailable();

    /**
     * 获取通道类型
     */
    int getChannelType();

    /**
     * 获取通道连接建立时间
     */
    Date getEstablishTime();
    
    /**
     * 特例初始化
     **/
    boolean initializeVCI();

    /**
     * 是否已打开
     */
    boolean isOpened();
    


    /**
     * 打开通道
     *
     * @return 打开成功返回true，失败返回false
     */
    boolean open();

    /**
     * 关闭通道
     */
    void close();
    
    void select();

    int write(byte[] data, int timeoutMs ,int expectedDataLength);

    int read(byte[] buffer);

    /**
     * 添加状态监听事件
     */
    void addStateListener(IVCIChannelStateListener l);

    /**
     * 移除状态监听事件
     */
    void removeStateListener(IVCIChannelStateListener l);
}
