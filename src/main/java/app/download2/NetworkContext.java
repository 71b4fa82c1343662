/*
 * Mutable state shared by network listeners: the connectivity service, context, broadcast
 * dispatcher, settings store and the last known network type. The availability flag is volatile,
 * so a change made on one thread is visible to readers on others.
 */
package app.download2;

import android.content.Context;
import android.net.ConnectivityManager;

import app.receiver.BroadcastDispatcher;

import com.draronex.settings.StateTracker;

public final class NetworkContext {
    /**
     * 连接状态管理器
     */
    public ConnectivityManager connectivityManager;
    /**
     * 网络上下文
     */
    public Context context;
    /** 网络监听器 */
    public BroadcastDispatcher networkListener;
    public int networkType;
    /**
     * 是否可用网络
     */
    public volatile boolean available;
    /**
     * 配置持久化
     */
    public StateTracker settings;
}
