package com.draronex.appcore.localvin;

import android.os.HandlerThread;
import android.os.Message;

import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.settings.StateTracker;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VinUploader {
    public String token = "";
    public AtomicBoolean busy = new AtomicBoolean(false);
    public HandlerThread thread;
    public VinUploadHandler handler;
    public VinUploadListener listener;
    public StateTracker tracker;

    /**
     * Each call starts a new HandlerThread and handler, so the report runs off the caller's
     * thread. tracker must already be set, because the handler uses it.
     */
    public final void upload(final ReportVINServiceParameter vin) {
        thread = new HandlerThread("VINUploader$1");
        thread.start();
        handler = new VinUploadHandler(this, thread.getLooper(), token);
        final Message message = handler.obtainMessage(0);
        message.obj = vin;
        handler.sendMessage(message);
    }
}
