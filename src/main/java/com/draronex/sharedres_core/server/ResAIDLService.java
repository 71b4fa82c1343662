/*
 * Android Service that hands the ResServerImpl binder to each client that binds. It can optionally
 * stop itself and kill its own process once clients unbind. The implementation comes through the
 * constructor or setServiceImpl and must be set before onBind, because onBind returns the field as
 * it is.
 */
package com.draronex.sharedres_core.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 服务端AIDL接口Service
 */
public class ResAIDLService extends Service {

    private static final String TAG = "ResAIDLService";

    private ResServerImpl serviceImpl;

    protected ResServerImpl getServiceImpl() {
        return serviceImpl;
    }

    protected void setServiceImpl(ResServerImpl serviceImpl) {
        this.serviceImpl = serviceImpl;
    }

    /**
     * 获取AIDL客户端容器
     */
    protected ClientContainer getClientContainer() {
        // Null while no implementation has been set.
        if (serviceImpl == null) {
            return null;
        } else {
            return serviceImpl.getClientContainer();
        }
    }

    /**
     * Defaults to false; the no-argument constructor sets it, and the other constructor calls that
     * one.
     */
    private boolean killServiceProcessAfterUnbind;

    /**
     * 当AIDL客户端都取消绑定以后，是否终止Service所在的进程
     */
    protected boolean isKillServiceProcessAfterUnbind() {
        return killServiceProcessAfterUnbind;
    }

    /**
     * 当AIDL客户端都取消绑定以后，设置是否终止Service所在的进程
     */
    protected void setKillServiceProcessAfterUnbind(boolean killServiceProcessAfterUnbind) {
        this.killServiceProcessAfterUnbind = killServiceProcessAfterUnbind;
    }

    protected ResAIDLService() {
        killServiceProcessAfterUnbind = false;
    }

    protected ResAIDLService(ResServerImpl serviceImpl) {
        this();
        this.serviceImpl = serviceImpl;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "a shared-res client bind service,act " + intent.getAction());
        return serviceImpl;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean ok = super.onUnbind(intent);
        // The system calls onUnbind once all clients have disconnected. stopSelf ends the service,
        // and a separate thread kills this process about one second later, so onUnbind itself does
        // not block.
        if (killServiceProcessAfterUnbind) {
            stopSelf();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).start();
        }
        return ok;
    }
}
