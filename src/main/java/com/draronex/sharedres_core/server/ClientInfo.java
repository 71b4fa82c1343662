package com.draronex.sharedres_core.server;

import com.draronex.sharedres_core.IResApplicant;

import java.util.Date;

/**
 * One registered applicant of the shared-resource server.
 */
public class ClientInfo {
    private String id;
    private IResApplicant client;
    private IApplicantDeathNotificationAction notifyAction;
    private Date registeredTime;
    private Object userState;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public IResApplicant getClient() {
        return client;
    }

    public void setClient(IResApplicant client) {
        this.client = client;
    }

    public IApplicantDeathNotificationAction getNotifyAction() {
        return notifyAction;
    }

    public void setNotifyAction(IApplicantDeathNotificationAction notifyAction) {
        this.notifyAction = notifyAction;
    }

    public Date getRegisteredTime() {
        return registeredTime;
    }

    public void setRegisteredTime(Date registeredTime) {
        this.registeredTime = registeredTime;
    }

    public Object getUserState() {
        return userState;
    }

    public void setUserState(Object userState) {
        this.userState = userState;
    }
}
