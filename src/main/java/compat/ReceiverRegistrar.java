/*
 * Registers a broadcast receiver with the exported flag through CompatUtils on O and later, or
 * with the plain two-argument call on older releases, and returns any matching sticky broadcast.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 用于兼容不同平台的函数设置导出标志位参数
 */
public final class ReceiverRegistrar {
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return CompatUtils.registerExportedReceiver(context, receiver, filter);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }
}
