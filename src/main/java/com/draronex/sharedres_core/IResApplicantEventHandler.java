package com.draronex.sharedres_core;

import android.os.RemoteException;

/**
 * Listener of a ResApplicant: the connection events plus the events the server relays from the
 * other applicants.
 */
public interface IResApplicantEventHandler extends IResServiceConnectorNotify {

    void onResServerEvent(String sender, int resId, int eventId, String eventData) throws RemoteException;
}
