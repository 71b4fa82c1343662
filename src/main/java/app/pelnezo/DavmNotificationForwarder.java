/*
 * Relays service notifications to the DavmClient held in client. Nothing happens while client is
 * null, and any exception from the client is printed rather than thrown back to the caller.
 */
package app.pelnezo;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

public final class DavmNotificationForwarder implements DavmListener {
    public DavmClient client;

    public DavmNotificationForwarder() {
    }

    @Override
    public final void onNotification(DummyDAVMNotification dummyDAVMNotification, String str) {
        DavmClient davmClient = this.client;
        if (davmClient == null) {
            return;
        }
        try {
            davmClient.onNotification(dummyDAVMNotification, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
