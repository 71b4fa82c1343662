/*
 * Binder stub the service calls to deliver events, forwarding each to the handler given at
 * construction and swallowing any exception so it does not propagate back into the binder call.
 */
package com.draronex.sharedres_core;

import android.os.RemoteException;

/**
 * 资源分配服务向使用者反映信息，如事件通知等。
 */
public class ResApplicantProxy extends IResApplicant.Stub {

    private IResApplicantEventHandler eventHandler;

    public ResApplicantProxy(IResApplicantEventHandler handler) {
        this.eventHandler = handler;
    }

    @Override
    public void onResServerEvent(String sender, int resId, int eventId, String data) throws RemoteException {
        try {
            if (this.eventHandler != null) {
                this.eventHandler.onResServerEvent(sender, resId, eventId, data);
            }
        } catch (Exception exce) {
            exce.printStackTrace();
        }
    }
}
