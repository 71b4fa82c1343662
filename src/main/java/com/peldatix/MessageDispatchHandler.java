package com.peldatix;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The main thread handler of MainActivity. Message 3 ends the app: the privacy agreement was
 * declined, or a companion app that takes over has been started.
 */
public final class MessageDispatchHandler extends Handler {

    public MainActivity activity;
    public DiagnosticApplicationPlugin plugin;

    public MessageDispatchHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 3 && activity != null) {
            activity.forceFinish();
        }
    }
}
