/*
 * Holds one registered applicant's binder, id and death handler. When that binder's process dies,
 * it detaches itself and passes the id to the handler; in ResServerImpl the handler unregisters
 * the applicant and releases its resources.
 */
package com.draronex.sharedres_core.server;

import android.os.IBinder;
import android.util.Log;

import com.draronex.sharedres_core.IResApplicant;

/**
 * AIDL接口client死亡消息的接收者
 */
public class ApplicantDeathRecipient implements IBinder.DeathRecipient {

    private static final String TAG = "ClientDeathRecipient";
    private IResApplicant client;
    private String clientId;
    private IApplicantDeathNotificationAction deathAction;
    private Object userState;

    /**
     * 获取死亡了的client
     */
    public IResApplicant getClient() {
        return client;
    }

    /**
     * 获取死亡的client的id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * 获取死亡消息的处理对象
     */
    public IApplicantDeathNotificationAction getDeathAction() {
        return deathAction;
    }

    /**
     * 获取client注册server时的自定义数据
     */
    public Object getUserState() {
        return userState;
    }

    public ApplicantDeathRecipient(String id, IResApplicant client, IApplicantDeathNotificationAction deathAction, Object userState) {
        this.client = client;
        this.clientId = id;
        this.deathAction = deathAction;
        this.userState = userState;
    }

    @Override
    public void binderDied() {
        try {
            Log.i(TAG, "a shared-res client has death,will be unregistered");
            // Unlinking comes first so the dead binder no longer refers to this recipient. If
            // anything here throws, the exception is caught below and the handler is skipped.
            client.asBinder().unlinkToDeath(this, 0);
            // deathAction may be null, and then only the unlink happens.
            if (deathAction != null) {
                deathAction.onApplicantDeath(clientId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "a shared-res client is death,but unregister it failed," + ex.getMessage());
        }
    }

}
