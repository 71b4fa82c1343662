/*
 * Base for services that process messages on their own looper thread. onStart creates a
 * HandlerThread and a MessageHandler bound to its looper, subclasses receive the work in
 * handleMessage, and onStop quits the thread. getHandler hands out the handler only while the
 * inherited running flag is set, so callers fail fast after a stop.
 */
package com.draronex.diagnostic.framework;

import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.handler.MessageHandler;
import service.BaseDatabaseService;

public abstract class HandlerMachine extends BaseDatabaseService {

    public final String className = getClass().getSimpleName();
    public MessageHandler handler;
    public HandlerThread handlerThread;
    public String threadName;

    public HandlerMachine(String threadName) {
        this();
        // A null or empty name keeps the default set by the no-argument constructor.
        if (!TextUtils.isEmpty(threadName)) {
            this.threadName = threadName;
        }
    }

    public HandlerMachine() {
        super(3);
        this.threadName = getClass().getSimpleName();
        // getSimpleName is empty for anonymous classes, hence the fixed fallback name.
        if (TextUtils.isEmpty(this.threadName)) {
            this.threadName = "ScheduleMachine";
        }
    }

    @Override
    public void onStart() throws Exception {
        this.handlerThread = new HandlerThread(this.threadName, 10);
        this.handlerThread.start();
        this.handler = new MessageHandler(this, this.handlerThread.getLooper(), 9);
    }

    @Override
    public void onStop() {
        if (this.handlerThread != null) {
            this.handlerThread.quit();
            try {
                // Waits at most 500 ms for the looper to finish; the thread reference is cleared
                // either way.
                this.handlerThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.handlerThread = null;
        }
    }

    public abstract void handleMessage(Message message);

    public final MessageHandler getHandler() throws Exception {
        if (this.running.get()) {
            return this.handler;
        }
        throw new Exception("machine has stopped");
    }

    public final MessageHandler getHandlerOrNull() {
        try {
            return getHandler();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
